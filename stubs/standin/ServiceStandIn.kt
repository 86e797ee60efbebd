// Stand-in for the cabinet and VPN service servers (cabinet.example, vpn-service.example, mapped to 127.0.0.1 by
// the tests' hosts file): one HTTPS server on port 443 answering from each request and this state.
package standin

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

object ServiceStandIn {
    val revoked = mutableSetOf("") // spent tokens and refresh tokens
    val unlinked = mutableSetOf<String>() // owner tokens without a linked profile
    val guests = mutableMapOf<String, String>() // guest token → guestAccessState
    val blockedDevices = mutableSetOf<String>() // hwids
    val failures = ArrayDeque<Int>() // statuses answered first
    var release = "2.0.1.0" to "apk 2.0.1.0".toByteArray()

    /** Starts once; this process trusts its certificate. */
    val started: Boolean by lazy {
        val store = File.createTempFile("standin", ".p12").apply { delete() }
        ProcessBuilder("keytool", "-genkeypair", "-keystore", "$store", "-storepass", "standin", "-keyalg", "RSA",
            "-dname", "CN=standin", "-ext", "SAN=dns:cabinet.example,dns:vpn-service.example").inheritIO().start().waitFor()
        val password = "standin".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { load(store.inputStream(), password) }
        val tls = SSLContext.getInstance("TLS")
        tls.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 16)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&')
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            val body = runCatching { JSONObject(exchange.requestBody.readBytes().decodeToString()) }.getOrDefault(JSONObject())
            val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
            val (status, reply) = failures.removeFirstOrNull()?.let { it to "{}" }
                ?: answer(exchange.requestURI.path, query, body, token, exchange.requestHeaders.getFirst("x-hwid"))
            val bytes = reply as? ByteArray ?: "$reply".toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        true
    }

    private fun ok() = JSONObject().put("ok", true)

    private fun vless(seed: String) = "vless://${UUID.nameUUIDFromBytes(seed.toByteArray())}@vpn-service.example:443?security=tls&type=ws"

    private fun answer(path: String, query: Map<String, String>, body: JSONObject, token: String, hwid: String?): Pair<Int, Any> {
        val action = query["action"]
        val link = body.optString("link")
        val guest = guests[token] ?: "revoked"
        return when {
            path == "/apk" -> 200 to release.second
            path == "/api/app-update" -> 200 to JSONObject().put("version", release.first).put("url", "https://vpn-service.example/apk")
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(release.second).joinToString("") { "%02x".format(it) })
            path == "/api/subscription-link" -> 200 to JSONObject().put("servers", JSONArray(listOf(mapOf("id" to "1", "vless_uri" to vless(query["token"]!!)))))
            path == "/api/guest-invite" && !link.startsWith("https://vpn-service.example/join#") -> 404 to JSONObject().put("error", "Приглашение не найдено")
            path == "/api/guest-invite" && action == "accept" -> "vg_${UUID.randomUUID()}".let { guests[it] = "active"; 200 to ok().put("token", it) }
            path == "/api/guest-invite" -> 200 to ok()
            action == "refresh-session" && !revoked.add(body.optString("refreshToken")) -> 401 to "{}"
            action == "refresh-session" -> 200 to JSONObject().put("token", "t_${UUID.randomUUID()}").put("refreshToken", "r_${UUID.randomUUID()}")
            token.startsWith("vg_") && guest != "active" -> 403 to JSONObject().put("error", "Гостевой доступ: $guest").put("guestAccessState", guest)
            action == "guest-config" -> 200 to vless(token)
            token in revoked -> 401 to "{}"
            action == "skip-link" -> 200 to ok().also { unlinked.remove(token) }
            action == "profile" -> 200 to ok().put("linked", token !in unlinked)
            action == "device-heartbeat" -> 200 to ok().put("allowed", hwid !in blockedDevices)
            action == "app-announcements" -> 200 to ok().put("announcements", JSONArray(listOf(
                mapOf("id" to "welcome", "revision" to "1", "title" to "Привет", "body" to "Viht VPN готов"),
                mapOf("id" to "tariffs", "revision" to "2", "title" to "Тарифы", "body" to "Новые тарифы"))))
            else -> 200 to ok().put("action", action)
        }
    }
}
