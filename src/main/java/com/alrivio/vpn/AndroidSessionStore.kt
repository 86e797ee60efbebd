package com.alrivio.vpn

import android.content.Context
import java.io.IOException
import org.json.JSONObject

/** The signed-in session, the page's cached UI and the pending invite scan. */
object AndroidSessionStore {
    private fun preferences(context: Context) = context.getSharedPreferences("viht_session", Context.MODE_PRIVATE)

    fun hasSession(context: Context) = preferences(context).getString("token", null) != null

    fun save(context: Context, token: String, refreshToken: String, provider: String) {
        preferences(context).edit().putString("token", token).putString("refreshToken", refreshToken)
            .putString("provider", provider).remove("guestAccessState").commit()
    }

    /** The stored token, or a refreshed one when the caller says the stored one was rejected. */
    suspend fun getToken(context: Context, rejectedToken: String = ""): String {
        val stored = preferences(context)
        val token = stored.getString("token", null) ?: throw SessionFailure("Войдите заново", unauthorized = true)
        if (token != rejectedToken || token.startsWith("vg_")) return token
        val reply = try {
            VihtHttp.request("https://cabinet.example/api/cabinet-api?action=refresh-session", "POST",
                body = JSONObject().put("refreshToken", stored.getString("refreshToken", "")).toString())
        } catch (_: IOException) {
            throw SessionFailure("Не удалось обновить вход. Проверьте интернет.")
        }
        if (reply.status == 401 || reply.status == 403) throw SessionFailure("Войдите заново", unauthorized = true)
        val session = runCatching { JSONObject(reply.body) }.getOrNull()
        val fresh = session?.optString("token").orEmpty()
        if (reply.status !in 200..299 || fresh.isBlank()) throw SessionFailure("Не удалось обновить вход: HTTP ${reply.status}")
        save(context, fresh, session!!.optString("refreshToken", stored.getString("refreshToken", "") ?: ""),
            stored.getString("provider", "") ?: "")
        return fresh
    }

    fun storedSession(context: Context): JSONObject {
        val stored = preferences(context)
        val session = stored.getString("token", null)?.let {
            JSONObject().put("token", it).put("provider", stored.getString("provider", ""))
                .put("guestAccessState", stored.getString("guestAccessState", ""))
        }
        return JSONObject().put("ok", true).put("session", session ?: JSONObject.NULL)
    }

    fun clear(context: Context) {
        preferences(context).edit().clear().commit()
    }

    /** Kept only while [token] is still the signed-in one. */
    fun recordGuestAccess(context: Context, token: String, state: String) {
        val stored = preferences(context)
        if (stored.getString("token", null) == token) stored.edit().putString("guestAccessState", state).apply()
    }

    fun uiSnapshot(context: Context): JSONObject? = preferences(context).getString("uiSnapshot", null)?.let { JSONObject(it) }

    fun cacheUi(context: Context, snapshot: JSONObject) {
        preferences(context).edit().putString("uiSnapshot", snapshot.toString()).apply()
    }

    fun pendingScan(context: Context): JSONObject? = preferences(context).getString("pendingScan", null)?.let { JSONObject(it) }

    fun savePendingScan(context: Context, scan: JSONObject) {
        preferences(context).edit().putString("pendingScan", scan.toString()).commit()
    }

    fun acknowledgeScan(context: Context, id: String) {
        if (pendingScan(context)?.optString("id") == id) preferences(context).edit().remove("pendingScan").commit()
    }
}
