/*
 * Keeps the signed-in session in private shared preferences: access token, refresh token, provider
 * and guest access state, plus a cached UI snapshot and one pending QR scan. getToken returns the
 * stored token. When a caller reports that exact token as rejected, it trades the refresh token
 * for a new pair under a mutex, so concurrent callers queue and later ones receive the token the
 * first one saved. Every write here uses commit, so it is on disk before the call returns.
 */
package com.alrivio.vpn

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object AndroidSessionStore {
    /**
     * Held for the whole of getToken, so a waiting caller compares its rejected token with
     * whatever the previous caller stored and skips a second refresh.
     */
    private val refreshing = Mutex()

    private fun store(context: Context) = context.getSharedPreferences("viht_session", Context.MODE_PRIVATE)

    private fun json(context: Context, key: String) = store(context).getString(key, null)?.let { JSONObject(it) }

    private fun put(context: Context, key: String, value: String?) = store(context).edit().putString(key, value).commit()

    fun hasSession(context: Context) = store(context).contains("token")

    fun save(context: Context, token: String, refreshToken: String, provider: String) {
        // Removing guestAccessState ties that state to the previous token; recordGuestAccess
        // writes it back only for the token now stored.
        store(context).edit().putString("token", token).putString("refreshToken", refreshToken)
            .putString("provider", provider).remove("guestAccessState").commit()
    }

    // One refresh at a time; a waiting caller gets its result.
    suspend fun getToken(context: Context, rejectedToken: String = ""): String = refreshing.withLock {
        val stored = store(context)
        val token = stored.getString("token", null) ?: throw SessionFailure("Войдите заново", unauthorized = true)
        // A refresh runs only when the caller passes the exact stored token as rejected; tokens
        // starting with vg_ are handed back unchanged even then.
        if (token != rejectedToken || token.startsWith("vg_")) return@withLock token
        val refreshToken = stored.getString("refreshToken", "")!!
        val reply = try {
            VihtHttp.request("https://cabinet.example/api/cabinet-api?action=refresh-session", "POST",
                body = JSONObject().put("refreshToken", refreshToken).toString())
        } catch (_: IOException) {
            throw SessionFailure("Нет связи с сервисом")
        }
        // 401 and 403 mean the refresh token itself is refused, so the failure is flagged
        // unauthorized and the user must sign in again; other errors are not flagged.
        if (reply.status == 401 || reply.status == 403) throw SessionFailure("Войдите заново", unauthorized = true)
        val session = runCatching { JSONObject(reply.body) }.getOrNull()
        val fresh = session?.optString("token").orEmpty()
        if (reply.status !in 200..299 || fresh.isBlank()) throw SessionFailure("Не удалось обновить вход: HTTP ${reply.status}")
        // A reply without refreshToken keeps the old one, and the provider carries over from the
        // stored session.
        save(context, fresh, session!!.optString("refreshToken", refreshToken), stored.getString("provider", "")!!)
        fresh
    }

    fun storedSession(context: Context): JSONObject = JSONObject().put("ok", true).put("session", store(context).run {
        getString("token", null)?.let {
            JSONObject().put("token", it).put("provider", getString("provider", "")).put("guestAccessState", getString("guestAccessState", ""))
        } ?: JSONObject.NULL
    })

    fun clear(context: Context) = store(context).edit().clear().commit()

    fun recordGuestAccess(context: Context, token: String, state: String) {
        // Skipped when the stored token has changed since the caller read it, so a late result for
        // an old session is not written onto a new one.
        if (store(context).getString("token", null) == token) put(context, "guestAccessState", state)
    }

    fun uiSnapshot(context: Context) = json(context, "uiSnapshot")

    fun cacheUi(context: Context, snapshot: JSONObject) = put(context, "uiSnapshot", snapshot.toString())

    fun pendingScan(context: Context) = json(context, "pendingScan")

    fun savePendingScan(context: Context, scan: JSONObject) = put(context, "pendingScan", scan.toString())

    fun acknowledgeScan(context: Context, id: String) {
        // Cleared only when the id matches, so acknowledging an older scan leaves a newer pending
        // one in place.
        if (pendingScan(context)?.optString("id") == id) put(context, "pendingScan", null)
    }
}
