/*
 * Stores whether automatic update checks are on, defaulting to on, and keeps a unique twelve-hour
 * WorkManager job in step with that setting. The job calls AppUpdater.check, which records any
 * newer version.
 */
package com.alrivio.vpn

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

object UpdateSettingsStore {
    private fun preferences(context: Context) = context.getSharedPreferences("viht_updates", Context.MODE_PRIVATE)

    fun setAutoCheckEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean("autoCheck", enabled).commit()
    }

    fun autoCheckEnabled(context: Context) = preferences(context).getBoolean("autoCheck", true)
}

object UpdateScheduler {
    const val WORK = "app-update-check"

    fun sync(context: Context) {
        val work = WorkManager.getInstance(context)
        if (!UpdateSettingsStore.autoCheckEnabled(context)) work.cancelUniqueWork(WORK)
        else work.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(UpdateCheckWorker::class.java, 12, TimeUnit.HOURS).build())
    }
}

class UpdateCheckWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    /**
     * Any exception, such as a network failure, asks WorkManager to retry later; an HTTP error
     * from check is a returned value, not an exception, so it counts as success.
     */
    override fun doWork(): Result = runCatching {
        // Worker.doWork runs on a background thread, so blocking on the suspend call is allowed
        // here.
        runBlocking { AppUpdater(applicationContext).check() }
        Result.success()
    }.getOrElse { Result.retry() }
}
