package com.alrivio.vpn

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import hev.htproxy.TProxyService
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import standin.ServiceStandIn

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val page = Page()
    private val uri = "vless://0f4a1c2e-1111-4222-8333-444455556666@host:443?security=tls&type=ws&path=%2Fws&sni=host"
    private val server = """[{"id":"a","vless_uri":"$uri"}]"""

    private fun state(wanted: String) = page.await { page.json("getVpnStatus").takeIf { it.getString("state") == wanted } }

    @Test
    fun connectRunsXrayAndHevUntilDisconnect() {
        page.call("vpnUpdateSettings", """[{"directApps":["com.bank.app","com.alrivio.vpn"]}]""")
        assertEquals("disconnected", page.json("vpnConnect", server).getString("state"))
        state("connected")
        assertTrue("disallowed com.bank.app" in TunnelBuilder.applied && "disallowed com.alrivio.vpn" !in TunnelBuilder.applied)
        assertTrue(TProxyService.TProxyIsRunning())
        val log = page.call("exportDebugLog")
        assertTrue(log, "hev-socks5-tunnel" in log)
        val xray = File("/proc/" + Regex("pid=(\\d+)").find(log)!!.groupValues[1])
        assertTrue(File(xray, "cmdline").readText().startsWith("v2ray"))
        TunnelBuilder.tunnel.appendBytes(ByteArray(300))
        page.await { page.json("getVpnStatus").optJSONObject("traffic")?.takeIf { it.getLong("bytesSent") == 300L } }
        page.call("vpnDisconnect")
        state("disconnected")
        assertFalse(TProxyService.TProxyIsRunning() || xray.exists())
    }

    @Test
    fun unsupportedServerOrRefusedConsentEndsInAnError() {
        page.call("vpnConnect", """[{"id":"b","vless_uri":"vless://id@host:443?type=kcp"}]""")
        assertTrue(state("disconnected").getString("error").contains("не поддерживается"))
        page.answer = { Activity.RESULT_CANCELED to null }
        assertEquals("Нет разрешения на VPN", page.json("vpnConnect", server).getString("error"))
    }

    @Test
    fun settingsMergeAndCorruptOnesFailEngineInfo() {
        page.call("vpnUpdateSettings", """[{"a":1}]""")
        page.call("vpnUpdateSettings", """[{"b":2}]""")
        val settings = page.activity.getSharedPreferences("viht_ui_settings", 0)
        assertEquals("""{"a":1,"b":2}""", settings.getString("vpnSettings", null))
        assertTrue(page.json("getVpnEngineInfo").getString("engine").startsWith("Xray"))
        settings.edit().putString("vpnSettings", "{").commit()
        assertFalse(page.json("getVpnEngineInfo").getBoolean("ok"))
    }

    @Test
    fun tileConnectsToTheSyncedServerAndDisconnects() {
        page.call("syncServers", "[$server]")
        ShadowVpnService.setPrepareResult(null) // consent given before
        val tile = Robolectric.buildService(ControlTileService::class.java).create().get()
        tile.onTileAdded()
        assertTrue(page.json("getVpnNotificationSettings").getBoolean("tileAdded"))
        tile.onClick()
        state("connected")
        tile.onClick()
        state("disconnected")
    }

    @Test
    fun deniedHeartbeatStopsTheTunnel() {
        AndroidSessionStore.save(page.activity, "t_heart", "r_heart", "google")
        ServiceStandIn.blockedDevices += VihtPreferences.getHwid(page.activity)
        page.call("vpnConnect", server)
        assertEquals("Устройство отключено в подписке", page.await { state("disconnected").optString("error").ifEmpty { null } })
    }

    @Test
    fun pingMeasuresOpenPortsOnly() {
        // The device's Wi-Fi reaches the internet; Robolectric's networks have no capabilities by default.
        val connectivity = page.activity.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        ServerSocket(0).use { open ->
            val closed = ServerSocket(0).use { it.localPort }
            val results = page.json("pingServers", """[[{"id":"open","vless_uri":"vless://id@127.0.0.1:${open.localPort}"},
                {"id":"closed","vless_uri":"vless://id@127.0.0.1:$closed"}]]""").getJSONObject("results")
            assertTrue(results.getInt("open") >= 1)
            assertTrue(results.isNull("closed"))
        }
    }

    @Test
    fun configBuilderTakesSupportedLinksOnly() {
        assertTrue(XrayConfigBuilder.supported("vless://id@[::1]:8443?security=reality&type=grpc&pbk=k&sid=1"))
        for (link in listOf("vmess://id@h:1", "vless://h:443", "vless://id@h", "vless://id@h:1?security=xtls", "vless://id@h:1?type=kcp")) {
            assertFalse(link, XrayConfigBuilder.supported(link))
        }
        val config = XrayConfigBuilder.build("$uri&alpn=h2,http/1.1&fp=chrome", 1080, 1081, "u", "p")
        val outbound = config.getJSONArray("outbounds").getJSONObject(0)
        val stream = outbound.getJSONObject("streamSettings")
        assertEquals("host", outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"))
        assertEquals("/ws", stream.getJSONObject("wsSettings").getString("path"))
        assertEquals("""["h2","http\/1.1"]""", stream.getJSONObject("tlsSettings").getJSONArray("alpn").toString())
        assertEquals(1080, config.getJSONArray("inbounds").getJSONObject(0).getInt("port"))
        assertThrows(IllegalArgumentException::class.java) { XrayHevRuntime.hevConfig(1080, "u-1", "p") }
        page.call("vpnUpdateSettings", """[{"legacyVpnCore":true}]""")
        assertFalse(XrayHevRuntime.available(page.activity, uri))
    }
}
