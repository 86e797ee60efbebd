/*
 * Runs the announcement refresh as a WorkManager job, blocking the worker thread until it
 * completes and asking WorkManager to retry if it throws.
 */
package com.alrivio.vpn

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlinx.coroutines.runBlocking

class AnnouncementWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    override fun doWork(): Result =
        runCatching {
            runBlocking {
                AppAnnouncements.refresh(applicationContext, true)
            }
            Result.success()
        }.getOrElse {
            Result.retry()
        }
}
