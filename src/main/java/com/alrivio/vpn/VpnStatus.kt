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
        this.error = error
        if (state != VpnConnectionState.CONNECTED) lastTraffic = null
        current.value = state
    }

    fun traffic(json: JSONObject) = run { lastTraffic = json }

    fun snapshot(): JSONObject = JSONObject().put("state", state.value.name.lowercase())
        .put("error", error ?: JSONObject.NULL).put("traffic", lastTraffic ?: JSONObject.NULL)
}

object VpnRunStore {
    private fun preferences(context: Context) = context.getSharedPreferences("viht_vpn_run", Context.MODE_PRIVATE)

    fun desired(context: Context) = preferences(context).getBoolean("desired", false)

    fun setDesired(context: Context, desired: Boolean) {
        preferences(context).edit().putBoolean("desired", desired).commit()
    }
}
