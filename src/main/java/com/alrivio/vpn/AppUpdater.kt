package com.alrivio.vpn

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Finds, downloads and installs a newer build; what it found is kept across processes. */
class AppUpdater(private val context: Context) {
    private val preferences = context.getSharedPreferences("viht_updates", Context.MODE_PRIVATE)
    private val available get() = preferences.getString("available", null)?.let { JSONObject(it) }
    private val downloaded get() = preferences.getString("downloaded", null)?.let { File(it) }?.takeIf { it.isFile }

    suspend fun check(): JSONObject {
        val reply = VihtHttp.request("https://vpn-service.example/api/app-update?platform=android&version=$VERSION")
        if (reply.status !in 200..299) return JSONObject().put("ok", false).put("error", "Не удалось проверить обновления: HTTP ${reply.status}")
        val update = JSONObject(reply.body)
        preferences.edit().apply {
            if (newer(update.optString("version"))) putString("available", update.toString()) else remove("available")
        }.remove("downloaded").commit()
        return status()
    }

    fun status(): JSONObject = JSONObject().put("ok", true).put("currentVersion", VERSION).put("available", available != null)
        .put("version", available?.optString("version") ?: JSONObject.NULL).put("downloaded", downloaded != null)

    suspend fun download(payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val update = available ?: return@withContext JSONObject().put("ok", false).put("error", "Обновление не найдено")
        val file = File(context.cacheDir, "update-${update.getString("version")}.apk")
        URL(update.getString("url")).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        val digest = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        if (!digest.equals(update.optString("sha256"), ignoreCase = true)) {
            file.delete()
            return@withContext JSONObject().put("ok", false).put("error", "Контрольная сумма обновления не совпадает")
        }
        preferences.edit().putString("downloaded", file.absolutePath).commit()
        status()
    }

    /** Hands the file to PackageInstaller; the system then asks the user to confirm. */
    suspend fun install(payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val file = downloaded ?: return@withContext JSONObject().put("ok", false).put("error", "Обновление не загружено")
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, file.length()).use { output ->
                file.inputStream().use { it.copyTo(output) }
                session.fsync(output)
            }
            val status = PendingIntent.getActivity(context, sessionId, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            session.commit(status.intentSender)
        }
        JSONObject().put("ok", true)
    }

    private fun newer(version: String): Boolean {
        val theirs = version.split('.').map { it.toIntOrNull() ?: return false }
        val ours = VERSION.split('.').map { it.toInt() }
        for (index in 0 until maxOf(theirs.size, ours.size)) {
            val difference = theirs.getOrElse(index) { 0 } - ours.getOrElse(index) { 0 }
            if (difference != 0) return difference > 0
        }
        return false
    }

    companion object {
        const val VERSION = "2.0.0.12"
    }
}
