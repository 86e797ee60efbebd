// Stand-in for the cabinet and VPN service servers (cabinet.example, vpn-service.example; the start's and tests'
// hosts file maps both to 127.0.0.1): one HTTPS server on port 443 answering from each request and this state.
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
    val revoked = mutableSetOf<String>() // spent tokens and refresh tokens
    val unlinked = mutableSetOf<String>() // owner tokens without a linked profile
    val guests = mutableMapOf<String, String>() // guest token → guestAccessState
    val blockedDevices = mutableSetOf<String>() // hwids switched off in the subscription
    val failures = ArrayDeque<Int>() // statuses answered before the next real answer
    var release = "2.0.1.0" to "apk 2.0.1.0".toByteArray()
    private val announcements = """[{"id":"welcome","revision":"1","title":"Привет","body":"Viht VPN готов"},
        {"id":"tariffs","revision":"2","title":"Тарифы","body":"Новые тарифы"}]"""

    /** Starts once per process, and this process's HTTPS trusts its certificate. */
    val started: Boolean by lazy {
        val store = File.createTempFile("standin", ".p12").apply { delete() }
        ProcessBuilder("keytool", "-genkeypair", "-keystore", "$store", "-storepass", "standin", "-keyalg", "RSA",
            "-dname", "CN=standin", "-ext", "SAN=dns:cabinet.example,dns:vpn-service.example").inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { load(store.inputStream(), "standin".toCharArray()) }
        val tls = SSLContext.getInstance("TLS")
        tls.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "standin".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 16)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&')
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            val headers = exchange.requestHeaders
            val (status, reply) = failures.removeFirstOrNull()?.let { it to "{}" } ?: answer(exchange.requestURI.path, query,
                exchange.requestBody.readBytes().decodeToString(), headers.getFirst("Authorization").orEmpty().removePrefix("Bearer "),
                headers.getFirst("x-hwid").orEmpty())
            val bytes = reply as? ByteArray ?: "$reply".toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        true
    }

    private fun ok() = JSONObject().put("ok", true)

    private fun error(message: String) = JSONObject().put("ok", false).put("error", message)

    private fun vless(seed: String) = "vless://${UUID.nameUUIDFromBytes(seed.toByteArray())}@vpn-service.example:443?security=tls&type=ws"

    private fun answer(path: String, query: Map<String, String>, body: String, token: String, hwid: String): Pair<Int, Any> {
        val action = query["action"].orEmpty()
        val link = runCatching { JSONObject(body).optString("link") }.getOrDefault("")
        val refresh = runCatching { JSONObject(body).optString("refreshToken") }.getOrDefault("")
        val guest = guests[token] ?: "revoked"
        return when {
            path == "/downloads/viht.apk" -> 200 to release.second
            path == "/api/app-update" -> 200 to JSONObject().put("version", release.first).put("url", "https://vpn-service.example/downloads/viht.apk")
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(release.second).joinToString("") { "%02x".format(it) })
            path == "/api/subscription-link" -> 200 to JSONObject().put("servers", JSONArray().put(JSONObject().put("id", "1")
                .put("vless_uri", vless(query["token"].orEmpty()))))
            path == "/api/guest-invite" && !link.startsWith("https://vpn-service.example/join#") -> 404 to error("Приглашение не найдено")
            path == "/api/guest-invite" && action == "accept" -> "vg_${UUID.randomUUID()}".let {
                guests[it] = "active"
                200 to ok().put("token", it).put("guestAccessState", "active")
            }
            path == "/api/guest-invite" -> 200 to ok().put("action", action).put("invite", link.substringAfter('#'))
            action == "refresh-session" && (refresh.isBlank() || !revoked.add(refresh)) -> 401 to error("Сессия истекла")
            action == "refresh-session" -> 200 to JSONObject().put("token", "t_${UUID.randomUUID()}").put("refreshToken", "r_${UUID.randomUUID()}")
            token.startsWith("vg_") && guest != "active" -> 403 to error("Гостевой доступ: $guest").put("guestAccessState", guest)
            action == "guest-config" -> 200 to vless(token)
            token.isBlank() || token in revoked -> 401 to error("Сессия истекла")
            action == "skip-link" -> 200 to ok().also { unlinked.remove(token) }
            action == "profile" -> 200 to ok().put("linked", token !in unlinked).put("hwid", hwid)
            action == "device-heartbeat" -> 200 to ok().put("allowed", hwid !in blockedDevices)
            action == "app-announcements" -> 200 to ok().put("announcements", JSONArray(announcements))
            else -> 200 to ok().put("action", action).put("hwid", hwid)
        }
    }
}
