/*
 * Handles one bridge request. The arguments text is parsed as a JSON array, the method name picks
 * a branch, and that branch's value goes back through respond under the caller's id. Most branches
 * build their reply with ok() or error() and add fields to it, but some return a plain JSONObject,
 * JSONArray or String instead. Branches share the activity, the bridge's preferences and the
 * session store. Any exception becomes an error reply, while a cancellation gets a reply only if
 * the bridge is still open.
 */
package com.alrivio.vpn

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.concurrent.CancellationException

/**
 * Declared suspend so that network, update and dispatcher-switching branches can suspend. Each
 * branch only computes a value, and respond is called in one place after the when.
 */
internal suspend fun AndroidVihtBridge.handleRequest(arguments: String, method: String, id: String) {
    try {
        val args = JSONArray(arguments)
        // A missing index or a non-object element throws JSONException. The outer catch turns that
        // into an error reply.
        fun payload(index: Int) = args.getJSONObject(index)

        // The when yields a nullable value because its branches return different types.
        val result = when (method) {
            "getUiSnapshot" -> ok().put("snapshot", AndroidSessionStore.uiSnapshot(activity) ?: JSONObject.NULL).put("vpn", VpnStatus.snapshot())
            "cacheUiSnapshot" -> { AndroidSessionStore.cacheUi(activity, payload(0)); ok() }
            "getOwnerSession" -> {
                // If the first argument is missing, it is treated as an empty options object, so
                // optString still returns a value instead of throwing.
                val options = args.optJSONObject(0) ?: JSONObject()
                try {
                    // getToken may throw SessionFailure. This branch catches it and turns it into
                    // an error reply that carries the failure's unauthorized flag.
                    ok().put("token", AndroidSessionStore.getToken(activity, options.optString("rejectedToken")))
                } catch (failure: SessionFailure) {
                    error(failure.message ?: "Войдите заново").put("unauthorized", failure.unauthorized)
                }
            }

            "getStoredOwnerSession" -> AndroidSessionStore.storedSession(activity)
            "clearOwnerSession" -> { AuthCallbackServer.stop(); AndroidSessionStore.clear(activity); ok() }
            "fetchSubscription" -> {
                val url = args.getString(0)
                // This check runs before any network call. For example, a 600-character URL is
                // rejected here.
                if (url.isBlank() || url.length >= 512) throw IllegalArgumentException("Не найдена подписка")
                val token = AndroidSessionStore.getToken(activity)
                // Tokens with this prefix take the guest route. On that route the url argument is
                // only length-checked and is not sent.
                if (token.startsWith("vg_")) {
                    val response = VihtHttp.request(
                        "https://vpn-service.example/api/cabinet-api?action=guest-config",
                        headers = mapOf(
                            "Authorization" to "Bearer $token",
                            "x-hwid" to VihtPreferences.getHwid(activity)
                        ),
                        timeoutMilliseconds = 60_000
                    )
                    // The guest access state comes from both the HTTP status and the body. It is
                    // saved only when non-blank, but it is always attached to the error reply.
                    val accessState = GuestSessionPolicy.state(response.status, response.body)
                    if (accessState.isNotBlank()) {
                        AndroidSessionStore.recordGuestAccess(activity, token, accessState)
                    }
                    if (response.status in 200..299) ok().put("body", response.body)
                    else {
                        // A body that is not JSON makes runCatching yield null, which orEmpty
                        // turns into "". The fallback message with the status, such as HTTP 403,
                        // is then used.
                        val message = runCatching { JSONObject(response.body).optString("error") }.getOrNull().orEmpty()
                        error(message.ifBlank { "Не удалось загрузить гостевую подписку: HTTP ${response.status}" })
                            .put("guestAccessState", accessState)
                    }
                } else {
                    // The subscription URL itself is URL-encoded and passed as the token query
                    // parameter.
                    val endpoint = "https://vpn-service.example/api/subscription-link?format=json&token=${URLEncoder.encode(url, "UTF-8")}"
                    val response = VihtHttp.request(endpoint, headers = mapOf(
                        "Accept" to "application/json, text/plain", "User-Agent" to "VihtVPN-Android/${AppUpdater.VERSION}",
                        "x-hwid" to VihtPreferences.getHwid(activity), "x-device-model" to VihtPreferences.getDeviceModel(),
                        "x-device-os" to "Android", "x-app-name" to "Viht Android TV", "x-app-version" to AppUpdater.VERSION
                    ))
                    if (response.status in 200..299) ok().put("body", response.body)
                    else error("Не удалось загрузить подписку: HTTP ${response.status}")
                }
            }
            "copyText" -> withContext(Dispatchers.Main) { copyToClipboard(args); ok() }
            "openExternal" -> {
                val uri = Uri.parse(args.getString(0))
                // Only http and https links are opened. Any other scheme, or a link with no
                // scheme, fails the call.
                if (uri.scheme !in setOf("https", "http")) throw IllegalArgumentException("Недопустимая ссылка")
                openIntent(Intent(Intent.ACTION_VIEW, uri)); ok()
            }
            "getDesktopPreferences" -> JSONObject().put("notifyUpdate",
                preferences.getBoolean("notifyUpdate", true))
            "setDesktopPreferences" -> {
                val value = payload(0)
                // The flag is written to both preferences and UpdateSettingsStore before
                // UpdateScheduler.sync runs.
                if (value.has("notifyUpdate")) {
                    val notifyUpdate = value.getBoolean("notifyUpdate")
                    preferences.edit().putBoolean("notifyUpdate", notifyUpdate).apply()
                    UpdateSettingsStore.setAutoCheckEnabled(activity, notifyUpdate)
                    UpdateScheduler.sync(activity)
                }
                if (value.has("notifyNews") || value.has("autoReconnect") || value.has("sendDiagnostics")) {
                    // Incoming flags are merged into the stored vpnSettings JSON, so absent keys
                    // keep their stored values. For example, {"autoReconnect":false} leaves
                    // notifyNews unchanged. A value that is not a boolean throws in getBoolean.
                    val settings = JSONObject(preferences.getString("vpnSettings", "{}") ?: "{}")
                    for (key in listOf("notifyNews", "autoReconnect", "sendDiagnostics")) {
                        if (value.has(key)) settings.put(key, value.getBoolean(key))
                    }
                    // commit writes synchronously. If the write fails, check throws, the call
                    // reports an error, and announcements are not rescheduled.
                    check(preferences.edit().putString("vpnSettings", settings.toString()).commit())
                    AppAnnouncements.schedule(activity)
                }
                ok()
            }
            "vpnUpdateSettings" -> applySettings(payload(0))
            "vpnConnect" -> connect(payload(0), args.optJSONObject(1) ?: JSONObject())
            "vpnDisconnect" -> { disconnect(); ok() }
            "getVpnStatus" -> VpnStatus.snapshot()
            "addQuickTile" -> quickTileResult()
            "getVpnEngineInfo" -> {
                // Stored settings are still parsed, so corrupt JSON fails the call.
                JSONObject(preferences.getString("vpnSettings", "{}") ?: "{}")
                // The reported engine and adapter strings are fixed and do not depend on the
                // stored settings.
                ok().put("engine", "Xray 26.10.31").put("adapter", "Android VpnService / hev-socks5-tunnel 2.19.3")
            }
            "cabinetRequest" -> AndroidCabinetApi.request(activity, payload(0))
            "inviteQr" -> {
                val link = args.getString(0)
                // Because && binds tighter than ||, each prefix has its own length limit. A
                // failing require throws IllegalArgumentException, which the outer catch reports
                // as an error.
                require(link.startsWith("https://vpn-service.example/join#") && link.length < 120 ||
                    link.startsWith("incy://crypt1/") && link.length < 2048)
                val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 600, 600)
                val bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)
                // The pixel array is row-major, so index i maps to x = i % 600 and y = i / 600.
                // For example, 601 maps to (1, 1). The size is 600 × 600 = 360000, and set modules
                // are black while the rest are white.
                bitmap.setPixels(IntArray(360_000) { index -> if (matrix[index % 600, index / 600]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }, 0, 600, 0, 0, 600, 600)
                val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
                // The PNG bytes are already copied out, so the bitmap memory can be released
                // before the data URL is built.
                bitmap.recycle()
                ok().put("dataUrl", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP))
            }
            "scanInvite" -> activity.scanInvite(args.optJSONObject(0)?.optString("purpose") ?: "guest")
            "guestInvite" -> {
                // When the first argument is "accept", the returned token is sent out in an
                // auth-success event and removed from the reply. The provider preference is also
                // set to guest.
                val value = GuestInviteApi.request(activity, args.getString(0), args.getString(1))
                if (args.getString(0) == "accept") {
                    preferences.edit().putString("provider", "guest").apply()
                    emit("auth-success", JSONObject().put("token", value.getString("token")).put("originalToken", value.getString("token")).put("provider", "guest"))
                    value.remove("token")
                }
                value
            }
            "syncServers" -> { syncServers(args.getJSONArray(0)); ok() }
            "getVpnNotificationSettings" -> ok().put("enabled", VpnNotification.enabled(activity))
                .put("tileAdded", preferences.getBoolean("tileAdded", false))
            "openVpnNotificationSettings" -> {
                val manager = activity.getSystemService(NotificationManager::class.java)
                // If notifications are enabled, this opens the settings for the VPN channel.
                // Otherwise it opens the app-level notification page.
                openIntent(Intent(if (manager.areNotificationsEnabled())
                    Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS else Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, VpnNotification.CHANNEL)); ok()
            }
            "openNotificationSettings" -> { openIntent(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)); ok() }
            "openBatterySettings" -> { openIntent(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${activity.packageName}"))); ok() }
            "openVpnSettings" -> { openIntent(Intent(Settings.ACTION_VPN_SETTINGS)); ok() }
            "getInstalledApps" -> JSONArray().apply {
                // Only the package name and label of each loaded app are put in the reply.
                InstalledAppsLoader.load(activity).forEach { put(JSONObject().put("packageName", it.packageName)
                    .put("label", it.label)) }
            }
            "getSystemInfo" -> JSONObject().put("platform", "android").put("deviceModel", VihtPreferences.getDeviceModel())
                .put("hwid", VihtPreferences.getHwid(activity)).put("manualConnectOnly", false)
            "getLoginItemSettings" -> JSONObject().put("openAtLogin", false).put("startMinimized", false)
            "setLoginItemSettings" -> error("Автозапуск Windows недоступен на Android")
            "getAppVersion" -> AppUpdater.VERSION
            "getUpdateStatus" -> updates.status()
            "checkForUpdates" -> updates.check()
            "downloadUpdate" -> updates.download(payload(0))
            "applyUpdateAndRestart" -> updates.install(payload(0))
            "getAnnouncements" -> AppAnnouncements.refresh(activity, false)
            "readAnnouncement" -> AppAnnouncements.read(activity, args.getString(0), args.getString(1))
            "pingServers" -> ping(args.getJSONArray(0))
            "exportDebugLog" -> VpnPerformanceSnapshot.capture(activity) + "\n" + DiagnosticLogStore.entries(activity).joinToString("\n")
            "ackScanResult" -> { AndroidSessionStore.acknowledgeScan(activity, args.getString(0)); ok() }
            "openPayment" -> { YooMoneyCheckout.fromSavedUrl(args.getString(0))
                // The value from fromSavedUrl is not used. If that call throws, the payment
                // activity is not opened and an error is returned.
                openIntent(Intent(activity, PaymentActivity::class.java).putExtra("paymentUrl", args.getString(0))); ok() }
            else -> error("Недоступный метод Android: $method")
        }
        // If a branch produced null, !! throws NullPointerException, and the generic catch reports
        // it as an error.
        respond(id, result!!)
    } catch (_: CancellationException) {
        // After the bridge is closed, a cancelled request gets no reply.
        if (!closed) respond(id, error("Операция отменена").put("cancelled", true))
    } catch (exception: Exception) {
        // Exceptions without a message get a generic fallback text.
        respond(id, error(exception.message ?: "Не удалось выполнить действие"))
    }
}
