/*
 * Keeps selected apps out of the VPN tunnel. It reads the stored UI settings JSON, asks
 * PaymentNetworkPolicy which packages go direct, and marks each of them as disallowed on the
 * VpnService builder.
 */
package com.alrivio.vpn

import android.content.Context
import android.content.pm.PackageManager
import android.net.VpnService
import org.json.JSONObject

object AppRoutingConfigurator {
    fun apply(
        context: Context,
        builder: VpnService.Builder,
        routing: RoutingSettings,
    ) {
        // A missing key or null value falls back to an empty JSON object.
        val json =
            context
                .getSharedPreferences("viht_ui_settings", Context.MODE_PRIVATE)
                .getString("vpnSettings", "{}") ?: "{}"
        val excludedPackages =
            PaymentNetworkPolicy.directPackages(
                context.packageName,
                JSONObject(json),
            )
        // Catching per package means one app that is not installed does not stop the rest from
        // being excluded.
        excludedPackages.forEach {
            try {
                builder.addDisallowedApplication(it)
            } catch (_: PackageManager.NameNotFoundException) {
                // Packages that are not installed are skipped.
            }
        }
    }
}
