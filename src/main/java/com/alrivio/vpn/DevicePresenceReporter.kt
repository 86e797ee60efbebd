/*
 * Sends a device heartbeat to the cabinet API and reconciles local state with the reply: the VPN
 * is stopped when the reply denies this device, and announcements are shown while the VPN stays
 * desired. connected and stopped launch report on a shared IO scope under the object's monitor,
 * and report's mutex keeps heartbeats from overlapping.
 */
package com.alrivio.vpn

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object DevicePresenceReporter {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later heartbeats.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val requests = Mutex()
    private var periodic: Job? = null
    /**
     * Null until the first call; stopped returns early when this is already false, so repeated
     * stops send one heartbeat until connected runs again.
     */
    private var requestedState: Boolean? = null

    /** Serializes heartbeats so that only one request runs at a time. */
    suspend fun report(context: Context) = requests.withLock {
        if (!AndroidSessionStore.hasSession(context)) return@withLock
        val response = try {
            AndroidCabinetApi.request(
                context,
                JSONObject().put("action", "device-heartbeat").put("method", "POST"),
            )
        } catch (error: CancellationException) {
            // Rethrown so cancelling periodic ends the coroutine instead of being swallowed below.
            throw error
        } catch (_: Exception) {
            null
        } ?: return@withLock
        try {
            if (DeviceAccessPolicy.denied(response) && VpnRunStore.desired(context)) {
                AutoVlessVpnService.stop(context, "Устройство отключено в подписке")
            }
            if (VpnRunStore.desired(context)) {
                AppAnnouncements.whileConnected(context)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Reconciliation failures are ignored.
        }
    }

    @Synchronized
    fun connected(context: Context) {
        requestedState = true
        periodic?.cancel()
        val application = context.applicationContext
        periodic = scope.launch {
            report(application)
        }
    }

    @Synchronized
    fun stopped(context: Context) {
        if (requestedState == false) return
        requestedState = false
        periodic?.cancel()
        periodic = null
        scope.launch { report(context) }
    }
}
