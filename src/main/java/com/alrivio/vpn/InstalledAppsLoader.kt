/*
 * Lists launchable apps other than this one, one entry per package, sorted by label ignoring case;
 * a package with several launcher activities keeps its first label.
 */
package com.alrivio.vpn

import android.content.Context
import android.content.Intent

object InstalledAppsLoader {
    class App(val packageName: String, val label: String)

    fun load(context: Context): List<App> {
        val manager = context.packageManager
        return manager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .filter { it.activityInfo.packageName != context.packageName }
            .map { App(it.activityInfo.packageName, it.loadLabel(manager).toString()) }
            .distinctBy { it.packageName }.sortedBy { it.label.lowercase() }
    }
}
