/*
 * Builds the VPN's ongoing low-importance notification on its own channel, and reports whether
 * that channel can show anything at all.
 */
package com.alrivio.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object VpnNotification {
    const val CHANNEL = "autovless_vpn"

    fun build(context: Context): Notification {
        // Creating a channel that already exists keeps the importance the user set for it, so this
        // can run on every build.
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.icon).setContentTitle(context.getString(R.string.app_name))
            .setContentText("VPN включён").setOngoing(true).build()
    }

    fun enabled(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        // If the channel has not been created yet, the lookup gives null, which is not
        // IMPORTANCE_NONE, so only the app-wide switch decides.
        return manager.areNotificationsEnabled() && manager.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
    }
}
