/*
 * Runs the tunnel as a foreground VpnService. start records the wish to be connected and starts
 * the service with the server JSON. onStartCommand queues a job that stops any previous engine and
 * starts XrayHevRuntime on the server's vless_uri, with a free local port and a TUN descriptor
 * from establish. That job then publishes traffic once a second until cancelled. stop and onRevoke
 * go through halt, queued the same way, so starts and stops run one after another.
 */
package com.alrivio.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import java.net.ServerSocket
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class AutoVlessVpnService : VpnService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The engine of the latest start, stopped by the next queued job before that job does its own
     * work.
     */
    private var runtime: XrayHevRuntime? = null
    @Volatile private var job: Job? = null

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or server extra starts nothing.
        val server = intent?.getStringExtra("server")?.let { JSONObject(it) } ?: return START_NOT_STICKY
        // Called before the asynchronous work, because a service started with
        // startForegroundService must enter the foreground promptly.
        startForeground(1, VpnNotification.build(this))
        VpnStatus.update(VpnConnectionState.CONNECTING)
        afterPrevious {
            try {
                val source = server.getString("vless_uri")
                if (!XrayHevRuntime.available(this, source)) throw IllegalStateException("Этот сервер не поддерживается ядром VPN")
                val engine = XrayHevRuntime(this).also { runtime = it }
                // ServerSocket(0) gets a free port from the system and closes at once, leaving the
                // number for the engine; establish is passed as a lambda so the engine decides
                // when the TUN is opened.
                engine.start(source, ServerSocket(0).use { it.localPort }) { establish() }
                VpnStatus.update(VpnConnectionState.CONNECTED)
                DevicePresenceReporter.connected(this)
                // The loop ends only by cancellation, when a later start or a halt replaces this
                // job.
                while (true) {
                    delay(1_000)
                    engine.publishTraffic()
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that being replaced by the next job is not reported as a connection
                // failure.
                throw cancelled
            } catch (failure: Exception) {
                // Any other error stops the service, and its message becomes the reason shown.
                halt(failure.message ?: "Не удалось подключиться")
            }
        }
        return START_NOT_STICKY
    }

    private fun establish(): Int {
        val builder = Builder().setSession(getString(R.string.app_name)).setMtu(1400)
            .addAddress("172.19.0.1", 30).addAddress("fdfe:dcba:9876::1", 126).addDnsServer("1.1.1.1")
        val routing = RoutingSettings()
        routing.routes.forEach { (address, prefix) -> builder.addRoute(address, prefix) }
        AppRoutingConfigurator.apply(this, builder, routing)
        // establish returns null when VPN consent is missing; detachFd passes ownership of the
        // descriptor to the engine, so this service does not close it.
        return builder.establish()?.detachFd() ?: throw IllegalStateException("Нет разрешения на VPN")
    }

    /** Off the main thread, after the previous start or stop and with the engine stopped. */
    private fun afterPrevious(block: suspend () -> Unit) {
        val previous = job
        job = scope.launch {
            // Waits until the old job has finished cancelling, then stops its engine before this
            // block runs.
            previous?.cancelAndJoin()
            runtime?.stop()
            block()
        }
    }

    private fun halt(reason: String?) = afterPrevious {
        VpnStatus.update(VpnConnectionState.DISCONNECTED, reason)
        DevicePresenceReporter.stopped(this)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onRevoke() = stop(this, "VPN отключён системой")

    override fun onDestroy() {
        // Cleared only if a newer instance has not already taken its place.
        if (running === this) running = null
        super.onDestroy()
    }

    companion object {
        @Volatile private var running: AutoVlessVpnService? = null

        fun start(context: Context, server: JSONObject) {
            VpnRunStore.setDesired(context, true)
            context.startForegroundService(Intent(context, AutoVlessVpnService::class.java).putExtra("server", server.toString()))
        }

        fun stop(context: Context, reason: String?) {
            VpnRunStore.setDesired(context, false)
            // With no live service there is nothing to halt, so only the status is set.
            running?.halt(reason) ?: VpnStatus.update(VpnConnectionState.DISCONNECTED, reason)
        }
    }
}
