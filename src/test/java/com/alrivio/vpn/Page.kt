package com.alrivio.vpn

import android.app.Activity
import android.content.Intent
import android.net.Network
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.work.WorkManagerInitializer
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.net.InetAddress
import java.time.Duration
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowPausedSystemClock
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWebView
import standin.ServiceStandIn

// The device's part that Robolectric lacks: the page's script log, DNS, the tunnel and its descriptor.
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
    }
}

@Implements(SystemClock::class)
class RealSleepClock : ShadowPausedSystemClock() {
    companion object {
        /** Real time passes too, so that a child process gets time to start. */
        @Suppress("ACCIDENTAL_OVERRIDE")
        @Implementation
        @JvmStatic
        fun sleep(millis: Long) = Thread.sleep(millis).also { ShadowSystemClock.advanceBy(Duration.ofMillis(millis)) }
    }
}

@Implements(Network::class)
class ResolvingNetwork : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}

@Implements(VpnService.Builder::class)
class TunnelBuilder {
    @RealObject lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefix: Int) = builder.also { applied += "$address/$prefix" }

    @Implementation
    fun addRoute(address: String, prefix: Int) = addAddress(address, prefix)

    @Implementation
    fun addDnsServer(address: String) = addAddress(address, 32)

    @Implementation
    fun addDisallowedApplication(packageName: String) = builder.also { applied += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(tunnel, ParcelFileDescriptor.MODE_READ_WRITE)

    companion object {
        val applied = mutableListOf<String>()
        val tunnel: File by lazy { File.createTempFile("tun", "").apply { delete(); ProcessBuilder("mkfifo", path).start().waitFor() } }
    }
}

@Implements(ParcelFileDescriptor::class)
class DetachableDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    fun detachFd(): Int = fd
}

/** MainActivity with the stand-ins, called as its page calls it; the host runs what it starts and answers. */
class Page(var answer: (Intent) -> Pair<Int, Intent?> = { Activity.RESULT_OK to null }) {
    init {
        check(ServiceStandIn.started)
        // Each test is a new process: WorkManager and the login listener start afresh.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        WorkManagerInitializer().create(RuntimeEnvironment.getApplication())
        AuthCallbackServer.stop()
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File("stubs/xray").absolutePath
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    val scripts = Shadow.extract<PageWebView>(webView).scripts
    private var service: ServiceController<AutoVlessVpnService>? = null
    private var calls = 0

    fun call(method: String, arguments: String = "[]"): String {
        val id = "${++calls}"
        (shadowOf(webView).getJavascriptInterface("VihtAndroid") as AndroidVihtBridge).request(method, arguments, id)
        return await { scripts.firstOrNull { it.startsWith("vihtReply(\"$id\", ") }?.substringAfter(", ")?.dropLast(1) }
    }

    fun json(method: String, arguments: String = "[]") = JSONObject(call(method, arguments))

    fun ok(method: String, arguments: String = "[]") = json(method, arguments).getBoolean("ok")

    fun <T> await(condition: () -> T?): T {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivityForResult?.let { shadowOf(activity).receiveResult(it.intent, answer(it.intent).first, answer(it.intent).second) }
            shadowOf(activity.application).nextStartedService?.takeIf { it.component?.className == AutoVlessVpnService::class.java.name }?.let {
                (service ?: Robolectric.buildService(AutoVlessVpnService::class.java, it).create().also { created -> service = created })
                    .withIntent(it).startCommand(0, calls)
            }
            service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); service = null }
            condition()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("Nothing came; the page saw $scripts")
    }
}

/** The start (README): each `method [arguments]` of -Dcalls, split by " ; ", goes through the page in order. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val page = Page()
        for (call in System.getProperty("calls", "getSystemInfo").split(" ; ")) {
            val (method, arguments) = call.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "[]" } }
            page.call(method, arguments)
        }
        page.await { Thread.sleep(500).takeIf { page.scripts.isNotEmpty() } }
        page.scripts.forEach(::println)
    }
}
