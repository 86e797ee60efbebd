package com.alrivio.vpn

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.ServiceStandIn

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val page = Page()
    private val work = WorkManager.getInstance(page.activity)

    private fun state(name: String) = work.getWorkInfosForUniqueWork(name).get().last().state

    private fun runAnnouncementWorker(): Int {
        val request = OneTimeWorkRequest.from(AnnouncementWorker::class.java)
        work.enqueue(request)
        page.await { work.getWorkInfoById(request.id).get()!!.state.takeIf { it.isFinished } }
        return shadowOf(page.activity.application.getSystemService(NotificationManager::class.java)).allNotifications.size
    }

    @Test
    fun announcementsKeepReadMarksAndNotifyInBackground() {
        AndroidSessionStore.save(page.activity, "t_news", "r_news", "google")
        assertEquals(2, page.json("getAnnouncements").getJSONArray("announcements").length())
        page.call("readAnnouncement", """["welcome","1"]""")
        val items = page.json("getAnnouncements").getJSONArray("announcements")
        assertTrue(items.getJSONObject(0).getBoolean("read") && !items.getJSONObject(1).getBoolean("read"))
        page.call("setDesktopPreferences", """[{"notifyNews":false}]""")
        AppVisibility.isForeground = false
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(0, runAnnouncementWorker())
        page.call("setDesktopPreferences", """[{"notifyNews":true}]""")
        assertEquals(1, runAnnouncementWorker())
    }

    @Test
    fun preferencesScheduleAndCancelPeriodicWork() {
        assertEquals(WorkInfo.State.ENQUEUED, page.await { state("app-announcements") })
        page.call("setDesktopPreferences", """[{"notifyNews":false,"notifyUpdate":false}]""")
        assertEquals(WorkInfo.State.CANCELLED, page.await { state("app-announcements").takeIf { it.isFinished } })
        assertEquals(WorkInfo.State.CANCELLED, state(UpdateScheduler.WORK))
        page.call("setDesktopPreferences", """[{"notifyUpdate":true}]""")
        assertEquals(WorkInfo.State.ENQUEUED, state(UpdateScheduler.WORK))
    }

    @Test
    fun updateIsFoundVerifiedAndHandedToTheInstaller() {
        val release = ServiceStandIn.release
        assertEquals("2.0.1.0", page.json("checkForUpdates").getString("version"))
        assertTrue(page.json("getUpdateStatus").getBoolean("available"))
        ServiceStandIn.release = release.first to "tampered".toByteArray()
        assertFalse(page.json("downloadUpdate", "[{}]").getBoolean("ok"))
        ServiceStandIn.release = release
        assertTrue(page.json("downloadUpdate", "[{}]").getBoolean("downloaded"))
        page.call("applyUpdateAndRestart", "[{}]")
        assertEquals(1, page.activity.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun debugLogHoldsTheSnapshotAndTheLog() {
        DiagnosticLogStore.append(page.activity, "marker line")
        val log = page.call("exportDebugLog")
        assertTrue(log, "VPN state: DISCONNECTED" in log && "marker line" in log)
    }

    @Test
    fun paymentOpensOnlyYooMoney() {
        assertFalse(page.json("openPayment", """["https://yoomoney.ru.evil.example/pay"]""").getBoolean("ok"))
        page.call("openPayment", """["https://yoomoney.ru/checkout/payments/v2/contract?orderId=1"]""")
        val started = shadowOf(page.activity).nextStartedActivity
        assertEquals(PaymentActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun scannedInviteStaysUntilAcknowledged() {
        val link = "https://vpn-service.example/join#abc"
        val png = Base64.decode(page.json("inviteQr", "[\"$link\"]").getString("dataUrl").substringAfter(','), 0)
        val picture = BitmapFactory.decodeByteArray(png, 0, png.size)
        page.answer = { Activity.RESULT_OK to Intent().putExtra("data", picture) }
        val scan = page.json("scanInvite", """[{"purpose":"join"}]""")
        assertEquals(link, scan.getString("text"))
        assertFalse(page.json("inviteQr", """["https://x"]""").getBoolean("ok"))
        page.answer = { Activity.RESULT_OK to Intent().putExtra("data", BitmapFactory.decodeByteArray(png, 0, 60)) }
        assertEquals(scan.getString("id"), page.json("scanInvite").getString("id"))
        page.call("ackScanResult", "[\"${scan.getString("id")}\"]")
        assertFalse(page.json("scanInvite").getBoolean("ok"))
    }
}
