/*
 * Calls the guest-invite endpoint with the device hwid and turns the reply into JSON or an
 * exception; accepting an invite stores the returned token as a guest session with no refresh
 * token.
 */
package com.alrivio.vpn

import android.content.Context
import java.net.URLEncoder
import org.json.JSONObject

object GuestSessionPolicy {
    /**
     * A non-blank guestAccessState string in the body wins; otherwise any 2xx status means active,
     * and anything else gives an empty state. For example, status 200 with {} gives active.
     */
    fun state(status: Int, body: String): String =
        (runCatching { JSONObject(body).opt("guestAccessState") }.getOrNull() as? String)?.takeIf { it.isNotBlank() }
            ?: if (status in 200..299) "active" else ""
}

object GuestInviteApi {
    suspend fun request(context: Context, action: String, link: String): JSONObject {
        val reply = VihtHttp.request(
            "https://vpn-service.example/api/guest-invite?action=${URLEncoder.encode(action, "UTF-8")}", "POST",
            mapOf("x-hwid" to VihtPreferences.getHwid(context)), JSONObject().put("link", link).toString()
        )
        val json = runCatching { JSONObject(reply.body) }.getOrNull()
        // A missing ok counts as success; a non-2xx status, an unparsable body or ok false throws
        // with the server's error text or the HTTP status.
        if (reply.status !in 200..299 || json == null || !json.optBoolean("ok", true)) {
            throw IllegalStateException(json?.optString("error")?.takeIf { it.isNotBlank() } ?: "HTTP ${reply.status}")
        }
        if (action == "accept") AndroidSessionStore.save(context, json.getString("token"), "", "guest")
        return json
    }
}
