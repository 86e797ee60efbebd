/*
 * Holds process-wide VPN state: a StateFlow of the connection state plus the last error and
 * traffic JSON, which snapshot packs into one object. It also keeps a persisted flag for whether
 * the VPN should run, and small policy helpers over settings and server replies.
 */
package com.alrivio.vpn

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

enum class VpnConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

object VpnStatus {
    private val current = MutableStateFlow(VpnConnectionState.DISCONNECTED)
    val state: StateFlow<VpnConnectionState> = current
    @Volatile private var error: String? = null
    @Volatile private var lastTraffic: JSONObject? = null

    fun update(state: VpnConnectionState, error: String? = null) {
        // The error is written before the state is published, so a reader woken by the new state
        // sees the matching error; passing no error clears the old one.
        this.error = error
        current.value = state
    }

    fun traffic(json: JSONObject) = run { lastTraffic = json }

    /**
     * Before any update this gives {"state":"disconnected","error":null,"traffic":null}.
     */
    fun snapshot(): JSONObject = JSONObject().put("state", state.value.name.lowercase())
        .put("error", error ?: JSONObject.NULL).put("traffic", lastTraffic ?: JSONObject.NULL)
}

object VpnRunStore {
    private fun preferences(context: Context) = context.getSharedPreferences("viht_vpn_run", Context.MODE_PRIVATE)

    fun desired(context: Context) = preferences(context).getBoolean("desired", false)

    fun setDesired(context: Context, desired: Boolean) {
        // commit writes synchronously, so the flag is on disk when this returns.
        preferences(context).edit().putBoolean("desired", desired).commit()
    }
}

class RoutingSettings(val routes: List<Pair<String, Int>> = listOf("0.0.0.0" to 0, "::" to 0))

object PaymentNetworkPolicy {
    fun directPackages(ownPackage: String, settings: JSONObject): List<String> {
        // With own package com.alrivio.vpn, ["com.bank"," ","com.alrivio.vpn","com.bank"] gives
        // ["com.bank"]; a missing directApps key gives an empty list.
        val apps = settings.optJSONArray("directApps") ?: return emptyList()
        return (0 until apps.length()).map { apps.optString(it) }.filter { it.isNotBlank() && it != ownPackage }.distinct()
    }
}

object DeviceAccessPolicy {
    /**
     * True only when data.allowed is the Boolean false; a missing data object or key, or the text
     * "false", counts as not denied.
     */
    fun denied(result: JSONObject) = result.optJSONObject("data")?.opt("allowed") == false
}
