/*
 * Listens on a fixed loopback port for the browser redirect that finishes sign-in. start opens the
 * socket once and serves connections one at a time on a daemon thread. A request to /callback with
 * a non-blank token query saves the session, stops the listener and passes the token and provider
 * to onSession. Any other request gets a 404, and the loop keeps accepting.
 */
package com.alrivio.vpn

import android.content.Context
import android.net.Uri
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONObject

object AuthCallbackServer {
    const val PORT = 47321
    private var server: ServerSocket? = null

    @Synchronized
    fun start(context: Context, onSession: (JSONObject) -> Unit) {
        // A second start while listening is ignored, including its onSession.
        if (server != null) return
        val listening = ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1")).also { server = it }
        val application = context.applicationContext
        thread(isDaemon = true, name = "viht-auth-callback") {
            // stop closes the socket, which makes accept throw; runCatching absorbs that and the
            // isClosed check ends the loop. Errors from a single client are absorbed the same way.
            while (!listening.isClosed) runCatching {
                listening.accept().use { client ->
                    val uri = Uri.parse("http://127.0.0.1" + client.getInputStream().bufferedReader().readLine()?.split(' ')?.getOrNull(1))
                    val token = uri.getQueryParameter("token").orEmpty()
                    val found = uri.path == "/callback" && token.isNotBlank()
                    client.getOutputStream().write(("HTTP/1.1 ${if (found) "200 OK" else "404 Not Found"}\r\nContent-Type: text/html; " +
                        "charset=utf-8\r\n\r\n${if (found) "Вход выполнен. Вернитесь в приложение." else ""}").toByteArray())
                    if (found) {
                        val provider = uri.getQueryParameter("provider").orEmpty()
                        AndroidSessionStore.save(application, token, uri.getQueryParameter("refreshToken").orEmpty(), provider)
                        // Stopped before onSession, so no further request is accepted once a
                        // session is saved.
                        stop()
                        onSession(JSONObject().put("token", token).put("originalToken", token).put("provider", provider))
                    }
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        server?.close()
        server = null
    }
}
