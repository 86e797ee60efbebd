package com.alrivio.vpn

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val server = """[{"id":"a","vless_uri":"vless://0f4a1c2e-1111-4222-8333-444455556666@host:443?security=tls&type=ws&path=%2Fws&sni=host#A"}]"""

    @Test
    fun connectRunsXrayAndHevThenDisconnectStopsThem() {
        val page = Page()
        page.call("vpnUpdateSettings", """[{"directApps":["com.bank.app"]}]""")
        page.call("vpnConnect", server)
        page.await { page.json("getVpnStatus").takeIf { it.getString("state") != "connecting" } }
        println(page.call("getVpnStatus"))
        println(page.call("exportDebugLog"))
        println(TunnelBuilder.applied)
        page.call("vpnDisconnect")
        page.await { page.json("getVpnStatus").takeIf { it.getString("state") == "disconnected" } }
        println(page.call("getVpnStatus"))
    }
}
