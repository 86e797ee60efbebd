/*
 * Fetches announcements from the cabinet API, marks each one read or unread, and posts a system
 * notification for unread ones found in the background. An announcement is keyed by id@revision,
 * so a new revision of the same id counts as new. Two string sets in private preferences record
 * what the user has read and what has already been notified. schedule keeps a unique six-hour
 * periodic job while the notifyNews setting is on, and that setting defaults to on.
 */
package com.alrivio.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object AppAnnouncements {
    private const val WORK = "app-announcements"

    private fun store(context: Context) = context.getSharedPreferences("viht_announcements", Context.MODE_PRIVATE)

    /**
     * Reads notifyNews from the settings JSON that AndroidVihtBridge.applySettings writes; a
     * missing key means true.
     */
    private fun notifyNews(context: Context) = JSONObject(context.getSharedPreferences("viht_ui_settings", Context.MODE_PRIVATE)
        .getString("vpnSettings", "{}") ?: "{}").optBoolean("notifyNews", true)

    private fun key(id: String, revision: String) = "$id@$revision"

    suspend fun refresh(context: Context, background: Boolean): JSONObject {
        val reply = AndroidCabinetApi.request(context, JSONObject().put("action", "app-announcements"))
        if (!reply.optBoolean("ok")) return reply
        val items = reply.optJSONObject("data")?.optJSONArray("announcements") ?: JSONArray()
        val store = store(context)
        // The set returned by getStringSet must not be modified, so notified is copied before keys
        // are added.
        val read = store.getStringSet("read", emptySet())!!
        val notified = store.getStringSet("notified", emptySet())!!.toMutableSet()
        // Only background refreshes notify, and not while the app is in the foreground.
        val notify = background && notifyNews(context) && !AppVisibility.isForeground
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            val key = key(item.optString("id"), item.optString("revision"))
            item.put("read", key in read)
            // notified.add returns false for a key already notified, which keeps the same item
            // from being posted twice.
            if (notify && key !in read && notified.add(key)) post(context, key, item)
        }
        store.edit().putStringSet("notified", notified).apply()
        return JSONObject().put("ok", true).put("announcements", items)
    }

    fun read(context: Context, id: String, revision: String): JSONObject {
        val store = store(context)
        // A new set is built with + rather than changing the stored one, so SharedPreferences sees
        // a changed value.
        store.edit().putStringSet("read", store.getStringSet("read", emptySet())!! + key(id, revision)).commit()
        return JSONObject().put("ok", true)
    }

    private fun post(context: Context, key: String, item: JSONObject) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists changes nothing, so it is done before every post.
        manager.createNotificationChannel(NotificationChannel("announcements", "Новости", NotificationManager.IMPORTANCE_DEFAULT))
        // The notification id is the key's hashCode, so posting the same id@revision again
        // replaces the notification rather than adding one.
        manager.notify(key.hashCode(), Notification.Builder(context, "announcements").setSmallIcon(R.drawable.icon)
            .setContentTitle(item.optString("title")).setContentText(item.optString("body")).build())
    }

    fun schedule(context: Context) {
        val work = WorkManager.getInstance(context)
        if (!notifyNews(context)) work.cancelUniqueWork(WORK)
        else work.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(AnnouncementWorker::class.java, 6, TimeUnit.HOURS).build())
    }

    suspend fun whileConnected(context: Context) {
        // Uses the background variant, so unread items can raise notifications.
        refresh(context, true)
    }
}
