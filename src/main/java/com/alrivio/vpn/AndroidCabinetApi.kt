/*
 * Sends cabinet API calls from a fixed allowlist to one endpoint and turns most outcomes into a
 * JSONObject carrying "ok", "error" and, on success, "data". request checks the action and method
 * pair, builds the URL once, and sends through a local send helper that attaches device headers.
 * Around that it adds retries for 502, 503 and 504, one token refresh on 401 for non-guest tokens,
 * guest access-state recording, and a "skip-link" step for unlinked profiles. Session and network
 * failures come back as error objects instead of being thrown.
 */
package com.alrivio.vpn

import android.content.Context
import android.net.Uri
import java.io.IOException
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Read actions are accepted only with GET and write actions only with POST.
 */
object AndroidCabinetApi {
    private val readActions = setOf("profile", "profile-summary", "active-devices", "payments",
        "app-tariffs", "app-announcements", "ios-requests")
    private val writeActions = setOf("device-action", "reset-keys", "device-heartbeat",
        "app-checkout", "app-payment-status", "create-invite", "guest-leave",
        "pair-preview", "pair-approve", "ios-create", "ios-approve", "ios-reject", "ios-cancel",
        "push-register", "push-unregister")

    suspend fun request(context: Context, options: JSONObject): JSONObject {
        try {
            val action = options.getString("action")
            val method = options.optString("method", "GET")
            // For example, "payments" sent with POST, or "reset-keys" sent with GET, is rejected
            // before any network call.
            if (!(method == "GET" && action in readActions || method == "POST" && action in writeActions)) {
                throw IllegalArgumentException("Недопустимое действие кабинета")
            }
            // The URL is built once, so every resend in this call reuses the same ts value.
            val url = Uri.parse("https://cabinet.example/api/cabinet-api").buildUpon()
                .appendQueryParameter("action", action)
                .appendQueryParameter("hwid", VihtPreferences.getHwid(context))
                .appendQueryParameter("app_version", AppUpdater.VERSION)
                .appendQueryParameter("ts", System.currentTimeMillis().toString())
                .build().toString()
            // Each call reads the VPN state again, so a resend carries the state current at that
            // moment.
            suspend fun send(token: String): HttpReply {
                val headers = mapOf(
                    "Authorization" to "Bearer $token",
                    "Accept" to "application/json",
                    "User-Agent" to "VihtVPN-Android/${AppUpdater.VERSION}",
                    "x-hwid" to VihtPreferences.getHwid(context),
                    "x-app-name" to "Viht Android",
                    "x-app-version" to AppUpdater.VERSION,
                    "x-device-os" to "Android",
                    "x-device-model" to VihtPreferences.getDeviceModel(),
                    "x-client-vpn-state" to if (VpnStatus.state.value == VpnConnectionState.CONNECTED) "connected" else "disconnected"
                )
                // A POST with no "body" option sends "{}".
                val body = if (method == "POST") (options.optJSONObject("body") ?: JSONObject()).toString() else null
                // On a network error wait briefly; only GET requests are retried
                return runCatching { VihtHttp.request(url, method, headers, body) }.recoverCatching {
                    // Errors other than IOException are rethrown unchanged.
                    if (it !is IOException) throw it
                    delay(400)
                    if (method != "GET") throw it
                    VihtHttp.request(url, method, headers, body)
                }.getOrThrow()
            }
            var token = AndroidSessionStore.getToken(context)
            var response = send(token)
            // This allows at most two extra sends. For example, 503, 503, 200 waits 350 ms and
            // then 700 ms. The third reply is kept whatever its status.
            repeat(2) { attempt ->
                if (response.status in setOf(502, 503, 504)) {
                    delay(350L * (attempt + 1))
                    response = send(token)
                }
            }
            // Guest session tokens carry the "vg_" prefix
            if (response.status == 401 && !token.startsWith("vg_")) {
                // The rejected token is passed to getToken and one resend is made. A second 401
                // reaches the SessionFailure thrown below.
                token = AndroidSessionStore.getToken(context, token)
                response = send(token)
            } else if (response.status == 401 && token.startsWith("vg_") &&
                GuestSessionPolicy.state(response.status, response.body).isBlank() && method == "GET") {
                delay(400)
                response = send(token)
            }
            val guestState = if (token.startsWith("vg_")) GuestSessionPolicy.state(response.status, response.body) else ""
            // The access state is stored only for guest tokens and only when it is not blank.
            if (guestState.isNotBlank()) AndroidSessionStore.recordGuestAccess(context, token, guestState)
            // A failing guest reply returns "unauthorized" false instead of throwing. The server's
            // "error" text is used when present.
            if (token.startsWith("vg_") && response.status !in 200..299) {
                val body = runCatching { JSONObject(response.body) }.getOrNull()
                return JSONObject()
                    .put("ok", false)
                    .put("unauthorized", false)
                    .put("guestAccessState", guestState)
                    .put("error", body?.optString("error")?.takeIf { it.isNotBlank() }
                        ?: "Не удалось подтвердить гостевой доступ. Данные входа сохранены; повторите попытку.")
            }
            if (response.status == 401) throw SessionFailure("Кабинет временно не подтвердил доступ. Данные входа сохранены; повторите попытку.")
            var data = runCatching { JSONObject(response.body) }.getOrNull()
            // optBoolean defaults to true, so only an explicit "linked": false starts the skip
            // step.
            if (action == "profile" && response.status in 200..299 && data != null && !data.optBoolean("linked", true)) {
                // clearQuery drops hwid, app_version and ts, leaving only action=skip-link.
                val skipUrl = Uri.parse(url).buildUpon().clearQuery()
                    .appendQueryParameter("action", "skip-link").build().toString()
                // This call bypasses send, so it gets no retries and sends only the Authorization
                // header. An IOException here lands in the catch below.
                val skip = VihtHttp.request(skipUrl, "POST", mapOf(
                    "Authorization" to "Bearer $token",
                ), "{}")
                if (skip.status in 200..299) {
                    response = send(token)
                    data = runCatching { JSONObject(response.body) }.getOrNull()
                } else return JSONObject().put("ok", false).put("error", "Не удалось создать профиль. Повторите вход.")
            }
            // A 2xx reply whose body is not JSON also fails, giving "Ошибка сервиса: HTTP 200".
            if (response.status !in 200..299 || data == null) {
                val error = data?.optString("error")?.takeIf { it.isNotBlank() } ?: "Ошибка сервиса: HTTP ${response.status}"
                return JSONObject().put("ok", false).put("error", error)
            }
            // "ok" defaults to true when the payload lacks it, and "error" becomes JSONObject.NULL
            // when the payload has none.
            return JSONObject().put("ok", data.optBoolean("ok", true)).put("data", data).put("error", data.opt("error") ?: JSONObject.NULL)
        } catch (error: SessionFailure) {
            return JSONObject().put("ok", false).put("unauthorized", error.unauthorized).put("error", error.message)
        } catch (_: IOException) {
            // This is reached only after the single GET network retry in send has also failed.
            return JSONObject().put("ok", false).put("error", "Не удалось связаться с сервисом. Проверьте интернет и нажмите «Повторить».")
        }
    }
}
