/*
 * Hosts the web interface in a WebView and exposes AndroidVihtBridge to it as VihtAndroid. result
 * turns startActivityForResult into a suspend call. Each request gets a fresh code and a deferred
 * that onActivityResult completes, which connect uses for VPN consent and scanInvite uses for the
 * camera. While no session is stored, onStart runs the local auth callback server and forwards its
 * session to the page as an auth-success event. Foreground visibility is recorded for announcement
 * notifications.
 */
package com.alrivio.vpn

import android.app.Activity
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.WebView
import com.google.zxing.BinaryBitmap
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var bridge: AndroidVihtBridge
    /**
     * Codes start at 1 and increase, so concurrent requests get distinct deferreds.
     */
    private val requestCodes = AtomicInteger(1)
    /**
     * Keyed by request code; filled from the bridge's IO coroutines and completed on the main
     * thread.
     */
    private val results = ConcurrentHashMap<Int, CompletableDeferred<Pair<Int, Intent?>>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        bridge = AndroidVihtBridge(this, webView)
        webView.addJavascriptInterface(bridge, "VihtAndroid")
        webView.loadUrl("file:///android_asset/index.html")
        setContentView(webView)
        AppAnnouncements.schedule(this)
        UpdateScheduler.sync(this)
    }

    override fun onStart() {
        super.onStart()
        AppVisibility.isForeground = true
        // Skipped when a session exists; the callback runs on the server's thread, and emit
        // switches to the UI thread itself.
        if (!AndroidSessionStore.hasSession(this)) AuthCallbackServer.start(this) { bridge.emit("auth-success", it) }
    }

    override fun onStop() {
        AppVisibility.isForeground = false
        super.onStop()
    }

    override fun onDestroy() {
        // Cancels the bridge's outstanding requests along with the activity.
        bridge.close()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Starts an intent carried as EXTRA_INTENT, such as the confirmation the package installer
        // sends through AppUpdater's PendingIntent.
        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { startActivity(it) }
    }

    suspend fun result(intent: Intent): Pair<Int, Intent?> {
        val requestCode = requestCodes.getAndIncrement()
        val result = CompletableDeferred<Pair<Int, Intent?>>().also { results[requestCode] = it }
        // The deferred is registered before launch so an early result finds it;
        // startActivityForResult is called on the main thread.
        withContext(Dispatchers.Main) { startActivityForResult(intent, requestCode) }
        return result.await()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // remove lets each code complete at most once; an unknown code is ignored.
        results.remove(requestCode)?.complete(resultCode to data)
    }

    suspend fun addQuickTile(): JSONObject = withContext(Dispatchers.Main) {
        val activity = this@MainActivity
        // The callback ignores the user's answer, so ok() is returned whether or not the
        // tile is added. It runs on Main because the request shows system UI.
        activity.getSystemService(StatusBarManager::class.java).requestAddTileService(
            ComponentName(activity, ControlTileService::class.java),
            activity.applicationInfo.loadLabel(activity.packageManager),
            Icon.createWithResource(activity, activity.applicationInfo.icon),
            activity.mainExecutor
        ) { }
        JSONObject().put("ok", true)
    }

    suspend fun scanInvite(purpose: String): JSONObject {
        // An unacknowledged scan is returned again instead of opening the camera, until
        // acknowledgeScan clears it.
        AndroidSessionStore.pendingScan(this)?.let { return it.put("ok", true) }
        val (resultCode, data) = result(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        // Without an output URI, ACTION_IMAGE_CAPTURE returns only a small thumbnail bitmap in the
        // data extra.
        val picture = data?.extras?.get("data") as? Bitmap
        if (resultCode != RESULT_OK || picture == null) return JSONObject().put("ok", false).put("error", "Сканирование отменено")
        val pixels = IntArray(picture.width * picture.height)
        // Copies ARGB pixels row by row with the stride equal to the width, the layout
        // RGBLuminanceSource expects.
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))).text
        } catch (_: ReaderException) {
            return JSONObject().put("ok", false).put("error", "QR-код не найден")
        }
        // Saved under a random id before returning, so acknowledgeScan clears exactly this scan.
        val scan = JSONObject().put("id", UUID.randomUUID().toString()).put("text", text).put("purpose", purpose)
        AndroidSessionStore.savePendingScan(this, scan)
        return scan.put("ok", true)
    }
}
