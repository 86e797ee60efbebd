/*
 * Performs one HttpURLConnection request on the IO dispatcher and returns the status and body
 * text. SessionFailure carries a user-facing message and whether the user must sign in again.
 */
package com.alrivio.vpn

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SessionFailure(message: String, val unauthorized: Boolean = false) : Exception(message)

data class HttpReply(val status: Int, val body: String)

object VihtHttp {
    suspend fun request(url: String, method: String = "GET", headers: Map<String, String> = emptyMap(), body: String? = null,
                        timeoutMilliseconds: Int = 15_000): HttpReply = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = timeoutMilliseconds
            connection.readTimeout = timeoutMilliseconds
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The body bytes use the platform default charset, which is UTF-8 on Android.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            // For 4xx and 5xx the body comes from errorStream, which can be null; a missing stream
            // gives an empty body, so callers still see the status.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            HttpReply(status, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
        } finally {
            // Failures to connect still throw IOException, after the connection is released.
            connection.disconnect()
        }
    }
}
