/*
 * Quick settings tile that shows and toggles the VPN. A tap stops any connection that is not fully
 * disconnected. It opens the app when no servers are synced or VPN consent is still needed, and
 * otherwise connects to the last server stored by AndroidVihtBridge.syncServers.
 */
package com.alrivio.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import org.json.JSONArray

class ControlTileService : TileService() {
    private val preferences get() = getSharedPreferences("viht_ui_settings", Context.MODE_PRIVATE)

    override fun onStartListening() {
        val tile = qsTile ?: return
        // Connecting counts as active; only DISCONNECTED shows inactive.
        tile.state = if (VpnStatus.state.value == VpnConnectionState.DISCONNECTED) Tile.STATE_INACTIVE else Tile.STATE_ACTIVE
        tile.updateTile()
    }

    override fun onClick() {
        val servers = JSONArray(preferences.getString("servers", "[]") ?: "[]")
        when {
            VpnStatus.state.value != VpnConnectionState.DISCONNECTED -> AutoVlessVpnService.stop(this, null)
            servers.length() == 0 || VpnService.prepare(this) != null ->
                startActivityAndCollapse(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            else -> AutoVlessVpnService.start(this, servers.getJSONObject(servers.length() - 1))
        }
        // Shows the state at this moment, which the start or stop just requested may still change.
        onStartListening()
    }

    override fun onTileAdded() {
        preferences.edit().putBoolean("tileAdded", true).apply()
    }

    override fun onTileRemoved() {
        preferences.edit().putBoolean("tileAdded", false).apply()
    }
}
