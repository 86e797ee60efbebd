/*
 * Keeps a rolling diagnostic log in app storage and builds a plain-text summary of the app
 * version, device, VPN state and engine.
 */
package com.alrivio.vpn

import android.content.Context
import android.os.Build
import java.io.File
import java.time.Instant

object DiagnosticLogStore {
    private fun file(context: Context) = File(context.filesDir, "diagnostic.log")

    @Synchronized
    fun append(context: Context, line: String) {
        // Rewrites the whole file each time with the newest 300 lines; both methods synchronize on
        // the object, so a read cannot interleave with a write.
        file(context).writeText((entries(context) + "${Instant.now()} $line").takeLast(300).joinToString("\n"))
    }

    @Synchronized
    fun entries(context: Context): List<String> = file(context).takeIf { it.isFile }?.readLines().orEmpty()
}

object VpnPerformanceSnapshot {
    fun capture(context: Context): String = listOf(
        "Viht VPN ${AppUpdater.VERSION}",
        "Device: ${VihtPreferences.getDeviceModel()}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
        "VPN state: ${VpnStatus.state.value}",
        "Engine: ${XrayHevRuntime.lastEngine}",
        XrayHevRuntime.active?.diagnosticSnapshot() ?: "Xray + hev active: false",
    ).joinToString("\n")
}
