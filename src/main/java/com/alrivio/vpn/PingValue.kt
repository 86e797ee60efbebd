/*
 * Measures TCP connect time to one server entry over the given network. It makes one or two
 * attempts with timeouts clamped to 500–2500 ms and returns the entry id with the fastest time.
 * Any failure before connecting gives null.
 */
package com.alrivio.vpn

import android.net.Network
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.URI
import org.json.JSONArray

internal suspend fun AndroidVihtBridge.pingValue(array: JSONArray, index: Int, network: Network?): Pair<String, Int?> {
    val item = array.getJSONObject(index)
    val value =
        runCatching {
            val activeNetwork = requireNotNull(network) { "Нет физического подключения" }
            val uri = URI(item.getString("vless_uri"))
            val host = item.optString("host").ifBlank { uri.host }
            // With no explicit port, it uses the URI's port, or 443 when the URI has none (port
            // -1).
            val port = item.optInt("port", if (uri.port < 0) 443 else uri.port)
            val addresses = activeNetwork.getAllByName(host)
            // Prefers an IPv4 address and otherwise takes the first resolved address.
            val address = addresses.firstOrNull { it is Inet4Address } ?: addresses.first()
            (1..item.optInt("attempts", 2).coerceIn(1, 2)).mapNotNull {
                runCatching {
                    val start = System.nanoTime()
                    activeNetwork.socketFactory.createSocket().use {
                        it.connect(InetSocketAddress(address, port), item.optInt("timeoutMs", 2500).coerceIn(500, 2500))
                    }
                    // Truncates to whole milliseconds with a floor of 1, so 0.4 ms reports as 1.
                    maxOf(1, ((System.nanoTime() - start) / 1_000_000L).toInt())
                }.getOrNull()
            }.minOrNull()
        }.getOrNull()
    return item.getString("id") to value
}
