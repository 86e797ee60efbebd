/*
 * Robolectric tests that drive MainActivity through its JavaScript bridge the way the page would.
 * Page sends each request to the VihtAndroid interface under a numbered id. Its await then runs
 * the main looper, answers activities started for a result, starts the requested VPN service and
 * polls until the page's reply script appears. The shadows record what the device would do:
 * scripts given to the WebView, tunnel addresses and excluded apps, a FIFO used as the tunnel,
 * real sleeps and real name lookups. Network calls reach the HTTPS server that ServiceStandIn
 * starts, whose shared sets and queues the tests fill to choose its answers; that state lasts for
 * the whole process.
 */
package com.alrivio.vpn

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo.State.CANCELLED
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import androidx.work.impl.WorkManagerImpl
import hev.htproxy.TProxyService
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowPausedSystemClock
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWebView
import standin.ServiceStandIn

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh Page and activity.
     */
    private val page = Page()

    /**
     * The reply is discarded. nextStartedActivity removes the intent it returns from the queue,
     * and if the call started nothing, reading action throws.
     */
    private fun opened(method: String, arguments: String = "[]") = page.call(method, arguments).let { shadowOf(page.activity).nextStartedActivity.action }

    @Test
    fun systemInfoVersionLoginItemsAndUnknownMethods() {
        assertEquals("android", page.json("getSystemInfo").getString("platform"))
        // call returns the reply's raw JSON, so a string result keeps its quotes.
        assertEquals("\"2.0.0.12\"", page.call("getAppVersion"))
        // Both parts must be false: openAtLogin is reported false and setting login items is
        // refused.
        assertFalse(page.json("getLoginItemSettings").getBoolean("openAtLogin") || page.ok("setLoginItemSettings", "[{}]"))
        assertFalse(page.ok("nope"))
    }

    @Test
    fun linksAndSettingsOpenTheirScreens() {
        assertEquals(Intent.ACTION_VIEW, opened("openExternal", """["https://example.org/help"]"""))
        // An ftp link is refused.
        assertFalse(page.ok("openExternal", """["ftp://x"]"""))
        // Each method, in order, must open the settings screen at the same place in the first
        // list.
        assertEquals(listOf(Settings.ACTION_APP_NOTIFICATION_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_VPN_SETTINGS,
            Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS), listOf("openNotificationSettings", "openBatterySettings", "openVpnSettings",
            "openVpnNotificationSettings").map { opened(it) })
        // The reply is compared as raw text, so key order matters; no tile has been added in this
        // Page yet.
        assertEquals("""{"ok":true,"enabled":true,"tileAdded":false}""", page.call("getVpnNotificationSettings"))
    }

    @Test
    fun copyTextFillsTheClipboardUpToItsLimit() {
        page.call("copyText", """["abc"]""")
        assertEquals("abc", page.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // Text of 8193 characters is refused.
        assertFalse(page.ok("copyText", "[\"${"a".repeat(8193)}\"]"))
    }

    @Test
    fun quickTileAndInstalledApps() {
        assertTrue(page.ok("addQuickTile"))
        // A launcher activity registered in the package manager shadow is expected in
        // getInstalledApps, labelled with its nonLocalizedLabel.
        val bank = ResolveInfo().apply { nonLocalizedLabel = "Банк"; activityInfo = ActivityInfo().apply { packageName = "com.bank"; name = "A" } }
        shadowOf(page.activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), bank)
        assertEquals("""[{"packageName":"com.bank","label":"Банк"}]""", page.call("getInstalledApps"))
    }
}

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val page = Page()
    /**
     * Points at the local AuthCallbackServer; the tests append the token and the other query
     * parameters.
     */
    private val callback = "http://127.0.0.1:${AuthCallbackServer.PORT}/callback?token="

    private fun session() = page.json("getStoredOwnerSession").getJSONObject("session")

    /**
     * Each token gets its own refresh token, "r" followed by the token, and the server accepts
     * that refresh token for one refresh only.
     */
    private fun signIn(token: String, provider: String = "google") = AndroidSessionStore.save(page.activity, token, "r$token", provider)

    private fun cabinet(action: String, method: String = "GET") = page.json("cabinetRequest", """[{"action":"$action","method":"$method"}]""")

    @Test
    fun loginCallbackStoresTheSessionUntilCleared() {
        // The callback is expected to store the session and to tell the page through an
        // auth-success script that carries the token.
        URL("${callback}t_login&refreshToken=r&provider=google").readText()
        page.await { page.scripts.firstOrNull { "auth-success" in it && "t_login" in it } }
        assertEquals("t_login", session().getString("token"))
        // The server is started again, and clearing the session is expected to stop it, so the
        // late callback finds nothing listening.
        AuthCallbackServer.start(page.activity) {}
        page.call("clearOwnerSession")
        assertTrue(page.json("getStoredOwnerSession").isNull("session"))
        assertThrows(IOException::class.java) { URL("${callback}t_late").readText() }
    }

    @Test
    fun ownerTokenIsRefreshedOnceRejected() {
        signIn("t_owner")
        assertEquals("t_owner", page.json("getOwnerSession").getString("token"))
        // Naming the current token as rejected makes the bridge refresh with rt_owner. The server
        // accepts that refresh token once and returns a new t_ token.
        assertNotEquals("t_owner", page.json("getOwnerSession", """[{"rejectedToken":"t_owner"}]""").getString("token"))
        signIn("t_owner") // its refresh token is spent now
        // The second refresh with rt_owner is answered 401, and the reply must report
        // unauthorized.
        assertTrue(page.json("getOwnerSession", """[{"rejectedToken":"t_owner"}]""").getBoolean("unauthorized"))
    }

    @Test
    fun uiSnapshotComesBackWithTheVpnStatus() {
        page.call("cacheUiSnapshot", """[{"screen":"home"}]""")
        // The vpn part is VpnStatus.snapshot taken before any connection.
        assertEquals("""{"ok":true,"snapshot":{"screen":"home"},"vpn":{"state":"disconnected","error":null,"traffic":null}}""",
            page.call("getUiSnapshot"))
    }

    @Test
    fun cabinetReadsByGetWritesByPostAndRetries() {
        signIn("t_cabinet")
        // The server echoes any action it has no branch for as data.action.
        assertEquals("payments", cabinet("payments").getJSONObject("data").getString("action"))
        assertEquals("reset-keys", cabinet("reset-keys", "POST").getJSONObject("data").getString("action"))
        // payments sent by POST is refused; only some actions may be written.
        assertFalse(cabinet("payments", "POST").getBoolean("ok"))
        // The next request gets 502, and a retry must then succeed.
        ServiceStandIn.failures += 502
        assertTrue(cabinet("payments").getBoolean("ok"))
        // The token is now answered 401, so the bridge must refresh it and repeat the request with
        // a new token.
        ServiceStandIn.revoked += "t_cabinet"
        assertTrue(cabinet("payments").getBoolean("ok"))
        // The new token goes into unlinked, where the profile action reports linked:false until
        // skip-link removes it. The profile is still expected to come back linked.
        ServiceStandIn.unlinked += session().getString("token").also { assertNotEquals("t_cabinet", it) }
        assertTrue(cabinet("profile").getJSONObject("data").getBoolean("linked"))
    }

    @Test
    fun guestFailureKeepsTheGuestAndRecordsItsState() {
        // vg_gone is not in guests, so the server answers 403 with guestAccessState revoked. The
        // session must survive and record that state.
        signIn("vg_gone", "guest")
        val reply = cabinet("profile")
        assertEquals(listOf(false, "revoked", "revoked"),
            listOf(reply.getBoolean("unauthorized"), reply.getString("guestAccessState"), session().getString("guestAccessState")))
    }

    @Test
    fun subscriptionLoadsByOwnerOrGuestToken() {
        signIn("t_subscriber")
        // An owner gets the subscription JSON, whose server list holds vless_uri.
        assertTrue("vless_uri" in page.json("fetchSubscription", """["s1"]""").getString("body"))
        // A guest token must be marked active, or the server answers 403; guest-config then
        // returns a bare vless link.
        ServiceStandIn.guests["vg_sub"] = "active"
        signIn("vg_sub", "guest")
        assertTrue(page.json("fetchSubscription", """["s1"]""").getString("body").startsWith("vless://"))
        assertEquals("active", session().getString("guestAccessState"))
        // A blank id and an id of 512 characters are both refused.
        assertFalse(page.ok("fetchSubscription", """[" "]""") || page.ok("fetchSubscription", "[\"${"s".repeat(512)}\"]"))
    }

    @Test
    fun acceptedInviteSignsInAsGuest() {
        // Accepting signs in without returning the token in the reply; the token reaches the page
        // only through the auth-success script.
        assertFalse(page.json("guestInvite", """["accept","https://vpn-service.example/join#abc"]""").has("token"))
        val token = session().getString("token")
        assertTrue(session().getString("provider") == "guest" && page.scripts.any { "auth-success" in it && token in it })
        // The server answers 404 for a link outside the join path, and the reply must not be ok.
        assertFalse(page.ok("guestInvite", """["accept","https://x"]"""))
    }
}

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val page = Page()
    /**
     * TLS over ws; the encoded path %2Fws reaches the config as /ws.
     */
    private val uri = "vless://0f4a1c2e-1111-4222-8333-444455556666@host:443?security=tls&type=ws&path=%2Fws&sni=host"
    private val server = """[{"id":"a","vless_uri":"$uri"}]"""

    /**
     * Polls until getVpnStatus reports the wanted state, then returns that status.
     */
    private fun state(wanted: String) = page.await { page.json("getVpnStatus").takeIf { it.getString("state") == wanted } }

    @Test
    fun connectRunsXrayAndHevUntilDisconnectAndSettingsMerge() {
        page.call("vpnUpdateSettings", """[{"directApps":["com.bank","com.alrivio.vpn"]}]""")
        // This second update has no directApps; the check below expects the two updates to be
        // merged rather than replaced.
        page.call("vpnUpdateSettings", """[{"notifyNews":false}]""")
        page.call("vpnConnect", server)
        state("connected")
        // applied collects addresses, routes and excluded packages. com.bank is excluded from the
        // tunnel and the app's own package is not, matching what
        // PaymentNetworkPolicy.directPackages returns for these settings.
        assertTrue("com.bank" in TunnelBuilder.applied && "com.alrivio.vpn" !in TunnelBuilder.applied && TProxyService.TProxyIsRunning())
        val log = page.call("exportDebugLog")
        // The exported log names the core's process id, and its /proc entry shows that process is
        // alive and what it runs.
        val xray = File("/proc/" + Regex("pid=(\\d+)").find(log)!!.groupValues[1])
        assertTrue(log, "VPN engine: Xray" in log && "VPN state: CONNECTED" in log && File(xray, "cmdline").readText().startsWith("v2ray"))
        // Bytes written into the FIFO that establish opened are read by TProxyService, so these
        // 300 bytes should show up as bytesSent.
        TunnelBuilder.tunnel.appendBytes(ByteArray(300))
        page.await { page.json("getVpnStatus").optJSONObject("traffic")?.takeIf { it.getLong("bytesSent") == 300L } }
        page.call("vpnDisconnect")
        state("disconnected")
        // Disconnecting must stop the tunnel and end the core process, whose /proc entry then
        // disappears.
        assertFalse(TProxyService.TProxyIsRunning() || xray.exists())
        assertTrue(page.ok("getVpnEngineInfo"))
        // Once the stored vpnSettings is broken JSON, getVpnEngineInfo must fail, which shows the
        // settings are read on each call.
        page.activity.getSharedPreferences("viht_ui_settings", 0).edit().putString("vpnSettings", "{").commit()
        assertFalse(page.ok("getVpnEngineInfo"))
    }

    @Test
    fun unsupportedServerOrRefusedConsentEndsInAnError() {
        // kcp is not a supported transport, so the connection ends disconnected with an error.
        page.call("vpnConnect", """[{"id":"b","vless_uri":"vless://id@host:443?type=kcp"}]""")
        assertTrue(state("disconnected").getString("error").contains("не поддерживается"))
        // Cancelling the activity started for a result makes vpnConnect fail.
        page.answer = { Activity.RESULT_CANCELED to null }
        assertFalse(page.ok("vpnConnect", server))
    }

    @Test
    fun tileConnectsToTheSyncedServerAndDisconnects() {
        page.call("syncServers", "[$server]")
        // A null prepare result means consent was already given, so the tile can connect without
        // showing an activity.
        ShadowVpnService.setPrepareResult(null)
        val tile = Robolectric.buildService(ControlTileService::class.java).create().get()
        tile.onTileAdded()
        // Adding the tile must be recorded where getVpnNotificationSettings reads it.
        assertTrue(page.json("getVpnNotificationSettings").getBoolean("tileAdded"))
        // Each click toggles: the first connects to the synced server and the second disconnects.
        tile.onClick()
        state("connected")
        tile.onClick()
        state("disconnected")
    }

    @Test
    fun deniedHeartbeatStopsTheTunnel() {
        AndroidSessionStore.save(page.activity, "t_heart", "r", "google")
        // With a signed-in session and this device's hwid blocked, the heartbeat answers
        // allowed:false, which DeviceAccessPolicy.denied treats as denied; the tunnel must then
        // stop with an error.
        ServiceStandIn.blockedDevices += VihtPreferences.getHwid(page.activity)
        page.call("vpnConnect", server)
        assertEquals("Устройство отключено в подписке", page.await { state("disconnected").optString("error").ifEmpty { null } })
    }

    @Test
    fun pingMeasuresOpenPortsOnly() {
        val connectivity = page.activity.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // open keeps listening; the second socket is closed right after binding, so connecting to
        // its port is refused.
        val open = ServerSocket(0)
        val results = page.json("pingServers", """[[{"id":"open","vless_uri":"vless://i@127.0.0.1:${open.localPort}"},
            {"id":"closed","vless_uri":"vless://i@127.0.0.1:${ServerSocket(0).apply { close() }.localPort}"}]]""")
        // Times vary, so every number after a colon becomes 1: {"open":7,"closed":null} reads
        // {"open":1,"closed":null}.
        assertEquals("""{"open":1,"closed":null}""", results.getString("results").replace(Regex(":\\d+"), ":1"))
    }

    @Test
    fun configBuilderHevConfigAndAvailabilityRules() {
        assertTrue(XrayConfigBuilder.supported("vless://id@[::1]:8443?security=reality&type=grpc"))
        // These are rejected in turn: wrong scheme, no user id, no port, and security xtls.
        assertFalse(listOf("vmess://id@h:1", "vless://h:1", "vless://id@h", "vless://id@h:1?security=xtls").any(XrayConfigBuilder::supported))
        val stream = XrayConfigBuilder.build("$uri&alpn=h2,http/1.1", 1, 2, "u", "p").getJSONArray("outbounds").getJSONObject(0)
        // org.json escapes / as \/ when it prints the array.
        assertEquals("""["h2","http\/1.1"]""", stream.getJSONObject("streamSettings").getJSONObject("tlsSettings").getString("alpn"))
        // hevConfig is expected to refuse the user u-1.
        assertThrows(IllegalArgumentException::class.java) { XrayHevRuntime.hevConfig(1080, "u-1", "p") }
        page.call("vpnUpdateSettings", """[{"legacyVpnCore":true}]""")
        // With legacyVpnCore set, the runtime must report itself unavailable even for a supported
        // link.
        assertFalse(XrayHevRuntime.available(page.activity, uri))
    }
}

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val page = Page()
    /**
     * This is initialised after page, whose constructor resets and re-creates WorkManager, so it
     * gets the fresh instance.
     */
    private val work = WorkManager.getInstance(page.activity)

    /**
     * Polls until the unique work's latest entry is, or is not, finished, and returns its state.
     */
    private fun state(name: String, finished: Boolean) =
        page.await { work.getWorkInfosForUniqueWork(name).get().lastOrNull()?.state?.takeIf { it.isFinished == finished } }

    private fun notificationsAfterAnnouncementWorker(): Int {
        val request = OneTimeWorkRequest.from(AnnouncementWorker::class.java)
        work.enqueue(request)
        page.await { work.getWorkInfoById(request.id).get()!!.state.takeIf { it.isFinished } }
        // Counts every notification posted so far in this test, not only those from this run.
        return shadowOf(page.activity.application.getSystemService(NotificationManager::class.java)).allNotifications.size
    }

    @Test
    fun announcementsKeepReadMarksAndNotifyInBackground() {
        AndroidSessionStore.save(page.activity, "t_news", "r", "google")
        // The server lists two announcements.
        assertEquals(2, page.json("getAnnouncements").getJSONArray("announcements").length())
        page.call("readAnnouncement", """["welcome","1"]""")
        // Matched as raw text; the trailing comma shows the read entry is not the last one in the
        // list.
        assertTrue(page.call("getAnnouncements").contains(""""revision":"1","title":"Привет","body":"Viht VPN готов","read":true},"""))
        page.call("setDesktopPreferences", """[{"notifyNews":false}]""")
        // The worker runs with the app in the background and permission granted, so only
        // notifyNews decides whether it posts.
        AppVisibility.isForeground = false
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(0, notificationsAfterAnnouncementWorker())
        page.call("setDesktopPreferences", """[{"notifyNews":true}]""")
        assertEquals(1, notificationsAfterAnnouncementWorker())
    }

    @Test
    fun preferencesScheduleAndCancelPeriodicWork() {
        // Periodic announcement work must be scheduled from the start.
        state("app-announcements", finished = false)
        page.call("setDesktopPreferences", """[{"notifyNews":false,"notifyUpdate":false}]""")
        assertEquals(listOf(CANCELLED, CANCELLED), listOf(state("app-announcements", true), state(UpdateScheduler.WORK, true)))
        // notifyUpdate now reads false, and a non-boolean value is refused.
        assertFalse(page.json("getDesktopPreferences").getBoolean("notifyUpdate") || page.ok("setDesktopPreferences", """[{"notifyUpdate":1}]"""))
        page.call("setDesktopPreferences", """[{"notifyUpdate":true}]""")
        state(UpdateScheduler.WORK, finished = false)
    }

    @Test
    fun updateIsFoundVerifiedAndHandedToTheInstaller() {
        val release = ServiceStandIn.release
        // The server computes the checksum from release's bytes at the time of the request.
        assertEquals("2.0.1.0", page.json("checkForUpdates").getString("version"))
        assertTrue(page.json("getUpdateStatus").getBoolean("available"))
        // The checksum came with the check above, from the original bytes. /apk now serves other
        // bytes, so the download must fail.
        ServiceStandIn.release = release.first to "tampered".toByteArray()
        assertFalse(page.ok("downloadUpdate", "[{}]"))
        ServiceStandIn.release = release
        assertTrue(page.json("downloadUpdate", "[{}]").getBoolean("downloaded"))
        page.call("applyUpdateAndRestart", "[{}]")
        // The verified file must be handed to exactly one PackageInstaller session.
        assertEquals(1, page.activity.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun paymentOpensOnlyYooMoney() {
        // A host that only starts with the payment host's name is refused.
        assertFalse(page.ok("openPayment", """["https://yoomoney.ru.evil.example/pay"]"""))
        page.call("openPayment", """["https://yoomoney.ru/checkout/payments/v2/contract?orderId=1"]""")
        assertEquals(PaymentActivity::class.java.name, shadowOf(page.activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun scannedInviteStaysUntilAcknowledged() {
        val link = "https://vpn-service.example/join#abc"
        // inviteQr returns a data URL, and the base64 after the comma is the PNG.
        val png = Base64.decode(page.json("inviteQr", "[\"$link\"]").getString("dataUrl").substringAfter(','), 0)
        // Hands the QR image back as the scanner's result bitmap.
        page.answer = { Activity.RESULT_OK to Intent().putExtra("data", BitmapFactory.decodeByteArray(png, 0, png.size)) }
        val scan = page.json("scanInvite", """[{"purpose":"join"}]""")
        assertEquals(link, scan.getString("text"))
        assertFalse(page.ok("inviteQr", """["https://x"]"""))
        page.answer = { Activity.RESULT_OK to Intent().putExtra("data", Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)) }
        // A blank image still returns the earlier result with its id, because that result is not
        // yet acknowledged.
        assertEquals(scan.getString("id"), page.json("scanInvite").getString("id"))
        page.call("ackScanResult", "[\"${scan.getString("id")}\"]")
        // After acknowledgement, the blank image is scanned afresh and no code is found.
        assertEquals("QR-код не найден", page.json("scanInvite").getString("error"))
    }
}

// The device's parts that Robolectric lacks.
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    /**
     * Every script the app evaluates is collected here; the callback is never invoked.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) = run { scripts += script }
}

@Implements(SystemClock::class)
class RealSleepClock : ShadowPausedSystemClock() {
    companion object {
        /** Real time passes too, for child processes. */
        @Suppress("ACCIDENTAL_OVERRIDE")
        @Implementation
        @JvmStatic
        fun sleep(millis: Long) = Thread.sleep(millis).also { ShadowSystemClock.advanceBy(Duration.ofMillis(millis)) }
    }
}

@Implements(Network::class)
class ResolvingNetwork : ShadowNetwork() {
    /**
     * Resolves names with the JVM's own resolver rather than the shadow's.
     */
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}

@Implements(VpnService.Builder::class)
class TunnelBuilder {
    /**
     * The builder being shadowed; each method returns it so calls can still be chained.
     */
    @RealObject lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefix: Int) = builder.also { applied += "$address/$prefix" }

    @Implementation
    fun addRoute(address: String, prefix: Int) = addAddress(address, prefix)

    /**
     * DNS servers are recorded with /32, whatever their address family.
     */
    @Implementation
    fun addDnsServer(address: String) = addAddress(address, 32)

    @Implementation
    fun addDisallowedApplication(packageName: String) = builder.also { applied += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(tunnel, ParcelFileDescriptor.MODE_READ_WRITE)

    companion object {
        // Shared across the process and never cleared here, so it keeps entries from earlier
        // tests.
        val applied = mutableListOf<String>()
        // One FIFO per process: a unique temporary name is taken, that file is deleted, and mkfifo
        // creates the pipe in its place.
        val tunnel: File by lazy { File.createTempFile("tun", "").apply { delete(); ProcessBuilder("mkfifo", path).start().waitFor() } }
    }
}

@Implements(ParcelFileDescriptor::class)
class DetachableDescriptor : ShadowParcelFileDescriptor() {
    /**
     * Returns the descriptor's number without giving it up; TProxyService reads it through
     * /proc/self/fd.
     */
    @Implementation
    fun detachFd(): Int = fd
}

/** MainActivity called as its page calls it; the host starts its service and answers its requests. */
class Page(var answer: (Intent) -> Pair<Int, Intent?> = { Activity.RESULT_OK to null }) {
    init {
        // Reading started brings up the HTTPS server the first time in the process.
        check(ServiceStandIn.started)
        // Each test is a new process.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        WorkManagerInitializer().create(RuntimeEnvironment.getApplication())
        // Stops any callback server an earlier test left running.
        AuthCallbackServer.stop()
        // Set before the activity starts, so anything it reads from nativeLibraryDir comes from
        // stubs/xray.
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File("stubs/xray").absolutePath
    }

    // Initialised after the init block, so all the resets above happen before the activity is set
    // up.
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    val scripts = Shadow.extract<PageWebView>(webView).scripts
    // Created on the first start request and then reused, so later intents reach the same service
    // instance.
    private var service: ServiceController<AutoVlessVpnService>? = null
    private var calls = 0

    fun call(method: String, arguments: String = "[]"): String {
        // Ids run 1, 2, 3 within a Page, and the same count is passed as startId.
        val id = "${++calls}"
        (shadowOf(webView).getJavascriptInterface("VihtAndroid") as AndroidVihtBridge).request(method, arguments, id)
        // A reply looks like vihtReply("3", {"ok":true}); the text after the first comma and
        // space, minus the closing parenthesis, is {"ok":true}.
        return await { scripts.firstOrNull { it.startsWith("vihtReply(\"$id\", ") }?.substringAfter(", ")?.dropLast(1) }
    }

    fun json(method: String, arguments: String = "[]") = JSONObject(call(method, arguments))

    fun ok(method: String, arguments: String = "[]") = json(method, arguments).getBoolean("ok")

    fun <T> await(condition: () -> T?): T {
        // At most 3000 rounds of about 10 ms each before giving up.
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            // answer runs twice for each intent, once for the result code and once for the data.
            shadowOf(activity).nextStartedActivityForResult?.let { shadowOf(activity).receiveResult(it.intent, answer(it.intent).first, answer(it.intent).second) }
            shadowOf(activity.application).nextStartedService?.let {
                (service ?: Robolectric.buildService(AutoVlessVpnService::class.java, it).create().also { created -> service = created })
                    .withIntent(it).startCommand(0, calls)
            }
            condition()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("Nothing came; the page saw $scripts")
    }
}

/** The start (README). */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val page = Page()
        // The calls property holds requests separated by " ; ", each a method with optional JSON
        // arguments after the first space; by default it is getSystemInfo alone.
        for (call in System.getProperty("calls", "getSystemInfo").split(" ; ")) {
            val (method, arguments) = call.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "[]" } }
            page.call(method, arguments)
        }
        // Thread.sleep gives Unit, never null, so this is a single round: pending work is handled
        // and half a second passes before the scripts are printed.
        page.await { Thread.sleep(500) }
        page.scripts.forEach(::println)
    }
}
