package com.alrivio.vpn

import java.io.IOException
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ServiceStandIn

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val page = Page()
    private val callback = "http://127.0.0.1:${AuthCallbackServer.PORT}/callback"

    private fun session() = page.json("getStoredOwnerSession").getJSONObject("session")

    private fun signIn(token: String) = AndroidSessionStore.save(page.activity, token, "r$token", "google")

    private fun cabinet(action: String, method: String = "GET") =
        page.json("cabinetRequest", """[{"action":"$action","method":"$method"}]""")

    @Test
    fun loginCallbackStoresTheSessionAndTellsThePage() {
        URL("$callback?token=t_login&refreshToken=r_login&provider=google").readText()
        page.await { page.scripts.firstOrNull { it.startsWith("vihtEvent(\"auth-success\"") && "t_login" in it } }
        assertEquals("t_login", session().getString("token"))
        page.call("clearOwnerSession")
        assertTrue(page.json("getStoredOwnerSession").isNull("session"))
    }

    @Test
    fun clearOwnerSessionStopsTheListener() {
        page.call("clearOwnerSession")
        assertThrows(IOException::class.java) { URL("$callback?token=t_late").readText() }
    }

    @Test
    fun ownerTokenIsRefreshedOnceRejected() {
        signIn("t_owner")
        assertEquals("t_owner", page.json("getOwnerSession").getString("token"))
        val fresh = page.json("getOwnerSession", """[{"rejectedToken":"t_owner"}]""").getString("token")
        assertNotEquals("t_owner", fresh)
        signIn("t_owner") // its refresh token is spent now
        assertTrue(page.json("getOwnerSession", """[{"rejectedToken":"t_owner"}]""").getBoolean("unauthorized"))
    }

    @Test
    fun uiSnapshotComesBackWithTheVpnStatus() {
        page.call("cacheUiSnapshot", """[{"screen":"home"}]""")
        val snapshot = page.json("getUiSnapshot")
        assertEquals("home", snapshot.getJSONObject("snapshot").getString("screen"))
        assertEquals("disconnected", snapshot.getJSONObject("vpn").getString("state"))
    }

    @Test
    fun cabinetReadsByGetWritesByPostAndRetries() {
        signIn("t_cabinet")
        assertEquals("payments", cabinet("payments").getJSONObject("data").getString("action"))
        assertEquals("reset-keys", cabinet("reset-keys", "POST").getJSONObject("data").getString("action"))
        assertFalse(cabinet("payments", "POST").getBoolean("ok"))
        ServiceStandIn.failures += 502
        assertTrue(cabinet("payments").getBoolean("ok"))
        ServiceStandIn.revoked += "t_cabinet"
        assertTrue(cabinet("payments").getBoolean("ok"))
        assertNotEquals("t_cabinet", session().getString("token"))
        ServiceStandIn.unlinked += session().getString("token")
        assertTrue(cabinet("profile").getJSONObject("data").getBoolean("linked"))
    }

    @Test
    fun guestFailureKeepsTheGuestAndRecordsItsState() {
        AndroidSessionStore.save(page.activity, "vg_gone", "", "guest")
        val reply = cabinet("profile")
        assertFalse(reply.getBoolean("unauthorized"))
        assertEquals("revoked", reply.getString("guestAccessState"))
        assertEquals("revoked", session().getString("guestAccessState"))
    }

    @Test
    fun subscriptionLoadsByOwnerOrGuestToken() {
        signIn("t_subscriber")
        assertTrue("vless_uri" in page.json("fetchSubscription", """["s1"]""").getString("body"))
        ServiceStandIn.guests["vg_sub"] = "active"
        AndroidSessionStore.save(page.activity, "vg_sub", "", "guest")
        assertTrue(page.json("fetchSubscription", """["s1"]""").getString("body").startsWith("vless://"))
        assertEquals("active", session().getString("guestAccessState"))
        assertFalse(page.json("fetchSubscription", """[" "]""").getBoolean("ok"))
        assertFalse(page.json("fetchSubscription", "[\"${"s".repeat(512)}\"]").getBoolean("ok"))
    }

    @Test
    fun acceptedInviteSignsInAsGuest() {
        val reply = page.json("guestInvite", """["accept","https://vpn-service.example/join#abc"]""")
        assertFalse(reply.has("token"))
        val token = session().getString("token")
        assertTrue(token.startsWith("vg_") && session().getString("provider") == "guest")
        assertTrue(page.scripts.any { it.startsWith("vihtEvent(\"auth-success\"") && token in it })
        assertEquals("Приглашение не найдено", page.json("guestInvite", """["accept","https://x"]""").getString("error"))
    }
}
