/*
 * Checks a server for a newer Android build, downloads the APK, verifies its SHA-256 and hands it
 * to the package installer. check stores the update JSON under available only when it is newer and
 * always drops the downloaded path. download therefore needs a prior check, and install needs a
 * successful download. status reads those two preference entries, and downloaded counts only while
 * the file still exists.
 */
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

class AppUpdater(private val context: Context) {
    private val preferences = context.getSharedPreferences("viht_updates", Context.MODE_PRIVATE)
    private val available get() = preferences.getString("available", null)?.let { JSONObject(it) }
    private val downloaded get() = preferences.getString("downloaded", null)?.let { File(it) }?.takeIf { it.isFile }

    private fun failure(message: String) = JSONObject().put("ok", false).put("error", message)

    suspend fun check(): JSONObject {
        val reply = VihtHttp.request("https://vpn-service.example/api/app-update?platform=android&version=$VERSION")
        if (reply.status !in 200..299) return failure("Не удалось проверить обновления: HTTP ${reply.status}")
        val update = JSONObject(reply.body)
        val parts = update.optString("version").split('.').map { it.toIntOrNull() ?: -1 }.zip(VERSION.split('.').map { it.toInt() })
        // The first unequal pair decides, so (1,0) above means newer; with no unequal pair the
        // update is not newer.
        val newer = parts.firstOrNull { it.first != it.second }?.let { it.first > it.second } == true
        // takeIf turns an older or equal version into null, and putString with null removes the
        // key.
        preferences.edit().putString("available", "$update".takeIf { newer }).remove("downloaded").commit()
        return status()
    }

    fun status(): JSONObject = JSONObject().put("ok", true).put("currentVersion", VERSION).put("available", available != null)
        .put("version", available?.optString("version") ?: JSONObject.NULL).put("downloaded", downloaded != null)

    suspend fun download(payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val update = available ?: return@withContext failure("Обновление не найдено")
        val file = File(context.cacheDir, "update-${update.getString("version")}.apk")
        URL(update.getString("url")).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        // Lowercase hex of the whole file's digest, compared with the server's sha256 ignoring
        // case; on a mismatch the file is deleted so downloaded cannot point at it.
        val digest = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        if (!digest.equals(update.optString("sha256"), ignoreCase = true)) {
            file.delete()
            return@withContext failure("Контрольная сумма обновления не совпадает")
        }
        // Recorded only after the checksum matches.
        preferences.edit().putString("downloaded", file.path).commit()
        status()
    }

    suspend fun install(payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val file = downloaded ?: return@withContext failure("Обновление не загружено")
        val installer = context.packageManager.packageInstaller
        // A full-install session: the APK is streamed in and commit hands it to the system, which
        // reports status through the PendingIntent. When user confirmation is needed, the status
        // intent carries EXTRA_INTENT, and MainActivity.onNewIntent starts it.
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            session.openWrite("update.apk", 0, file.length()).use { file.inputStream().copyTo(it) }
            session.commit(PendingIntent.getActivity(context, id, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_MUTABLE).intentSender)
        }
        JSONObject().put("ok", true)
    }

    companion object {
        /**
         * Dotted integers; check parses every part with toInt, so each part must be a number.
         */
        const val VERSION = "2.0.0.12"
    }
}
