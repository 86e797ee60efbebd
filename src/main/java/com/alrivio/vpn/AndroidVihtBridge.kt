/*
 * Connects the page loaded in the activity's WebView to native code. The page calls request
 * through the VihtAndroid interface with a method name, arguments and a request id. The call goes
 * to handleRequest in a coroutine on the IO dispatcher, and the answer returns through respond,
 * which runs vihtReply(id, value) on the UI thread. emit pushes unsolicited events through
 * vihtEvent. close marks the bridge closed and cancels every outstanding request.
 */
package com.alrivio.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.VpnService
import android.webkit.JavascriptInterface
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class AndroidVihtBridge(val activity: MainActivity, private val webView: WebView) {
    val preferences: SharedPreferences = activity.getSharedPreferences("viht_ui_settings", Context.MODE_PRIVATE)
    val updates = AppUpdater(activity)
    /**
     * Set by close and read from other threads, hence volatile; nothing here sets it back.
     */
    @Volatile var closed = false
        private set
    /**
     * SupervisorJob keeps one failed request from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JavascriptInterface
    fun request(method: String, arguments: String, id: String) {
        // JavaScript interface methods are called off the UI thread, so the work is launched and
        // this returns at once; the reply arrives later under the same id.
        scope.launch { handleRequest(arguments, method, id) }
    }

    fun close() = run { closed = true; scope.cancel() }

    fun ok(): JSONObject = JSONObject().put("ok", true)

    fun error(message: String): JSONObject = JSONObject().put("ok", false).put("error", message)

    fun respond(id: String, result: Any) = page("vihtReply", id, result)

    fun emit(event: String, payload: Any) = page("vihtEvent", event, payload)

    private fun page(function: String, name: String, value: Any) = activity.runOnUiThread {
        // Strings become quoted JavaScript literals; any other value is inserted via its toString,
        // which for JSON values is valid JavaScript. For example page("vihtReply", "7", ok())
        // evaluates vihtReply("7", {"ok":true}).
        webView.evaluateJavascript("$function(${JSONObject.quote(name)}, ${(value as? String)?.let(JSONObject::quote) ?: value})", null)
    }

    fun openIntent(intent: Intent) = activity.startActivity(intent)

    fun applySettings(json: JSONObject): JSONObject {
        // Merges shallowly: each top-level key in json replaces the stored one, and keys not named
        // keep their values.
        val settings = JSONObject(preferences.getString("vpnSettings", "{}") ?: "{}")
        for (key in json.keys()) settings.put(key, json.get(key))
        // check throws if the commit fails, so ok() is returned only for settings that were
        // written.
        check(preferences.edit().putString("vpnSettings", settings.toString()).commit())
        return ok()
    }

    suspend fun connect(server: JSONObject, options: JSONObject): JSONObject {
        val consent = VpnService.prepare(activity)
        // prepare returns null once consent exists; otherwise the system consent screen is shown
        // and this coroutine waits for its result.
        if (consent != null && activity.result(consent).first != Activity.RESULT_OK) return error("Нет разрешения на VPN")
        AutoVlessVpnService.start(activity, server)
        return VpnStatus.snapshot().put("ok", true)
    }

    fun disconnect() = AutoVlessVpnService.stop(activity, null)

    fun syncServers(array: JSONArray) = preferences.edit().putString("servers", array.toString()).apply()

    suspend fun ping(array: JSONArray): JSONObject = coroutineScope {
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        val network = manager.allNetworks.firstOrNull {
            // Picks the first network with internet that is not a VPN, so pings avoid the tunnel
            // even while it is up; network is null when none matches.
            manager.getNetworkCapabilities(it)?.run { hasCapability(NET_CAPABILITY_INTERNET) && !hasTransport(TRANSPORT_VPN) } == true
        }
        val results = (0 until array.length()).map { async { pingValue(array, it, network) } }.awaitAll()
        // Pings run concurrently and each yields an id with a time; a null time becomes JSON null,
        // and a repeated id keeps the last result.
        ok().put("results", JSONObject(results.associate { (id, milliseconds) -> id to (milliseconds ?: JSONObject.NULL) }))
    }
}
