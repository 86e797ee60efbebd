// Stand-in for the servers the app talks to: the cabinet (cabinet.example) and the VPN service
// (vpn-service.example), as one loopback HTTPS server on port 443. Answers are built from each
// request and the state below; the hosts file of the start and the tests maps both names here.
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
    val revoked = mutableSetOf<String>()            // tokens and refresh tokens no longer accepted
    val unlinked = mutableSetOf<String>()           // owner tokens whose profile is not linked yet
    val guests = mutableMapOf<String, String>()     // guest token → guestAccessState
    val blockedDevices = mutableSetOf<String>()     // hwids switched off in the subscription
    val failures = ArrayDeque<Int>()                // statuses answered before the next real answers
    var release = "2.0.1.0" to "apk 2.0.1.0".toByteArray()
    val announcements = JSONArray("""[{"id":"welcome","revision":"1","title":"Добро пожаловать","body":"Viht VPN готов"},
        {"id":"tariffs","revision":"2","title":"Новые тарифы","body":"Смотрите в кабинете"}]""")

    /** Starts once per process and makes this process's HTTPS trust its certificate. */
    val started: Boolean by lazy {
        val store = File.createTempFile("standin", ".p12").apply { delete() }
        ProcessBuilder("keytool", "-genkeypair", "-keystore", store.path, "-storepass", "standin", "-alias", "standin",
            "-keyalg", "RSA", "-dname", "CN=standin", "-ext", "SAN=dns:cabinet.example,dns:vpn-service.example")
            .inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "standin".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS")
        tls.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "standin".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 16)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&')
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
            val body = exchange.requestBody.readBytes().decodeToString()
            val (status, reply) = failures.removeFirstOrNull()?.let { it to JSONObject().put("error", "HTTP $it") }
                ?: answer(exchange.requestURI.path, query, body, token, exchange.requestHeaders.getFirst("x-hwid").orEmpty())
            val bytes = reply as? ByteArray ?: reply.toString().toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        true
    }

    private fun ok() = JSONObject().put("ok", true)

    private fun vless(seed: String) = "vless://${UUID.nameUUIDFromBytes(seed.toByteArray())}@vpn-service.example:443" +
        "?security=tls&type=ws&path=%2Fws&sni=vpn-service.example#Viht"

    private fun answer(path: String, query: Map<String, String>, body: String, token: String, hwid: String): Pair<Int, Any> {
        val action = query["action"].orEmpty()
        return when {
            path == "/downloads/viht.apk" -> 200 to release.second
            path == "/api/app-update" -> 200 to JSONObject().put("version", release.first)
                .put("url", "https://vpn-service.example/downloads/viht.apk")
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(release.second).joinToString("") { "%02x".format(it) })
            path == "/api/subscription-link" -> 200 to JSONObject().put("servers", JSONArray().put(JSONObject().put("id", "1")
                .put("vless_uri", vless(query["token"].orEmpty()))))
            path == "/api/guest-invite" -> {
                val link = JSONObject(body).optString("link")
                if (!link.startsWith("https://vpn-service.example/join#")) 404 to JSONObject().put("ok", false).put("error", "Приглашение не найдено")
                else if (action != "accept") 200 to ok().put("action", action).put("invite", link.substringAfter('#'))
                else "vg_${UUID.randomUUID()}".let { guests[it] = "active"; 200 to ok().put("token", it).put("guestAccessState", "active") }
            }
            action == "refresh-session" -> JSONObject(body).optString("refreshToken").let {
                if (it.isBlank() || !revoked.add(it)) 401 to JSONObject().put("error", "Сессия истекла")
                else 200 to JSONObject().put("token", "t_${UUID.randomUUID()}").put("refreshToken", "r_${UUID.randomUUID()}")
            }
            token.startsWith("vg_") -> (guests[token] ?: "revoked").let { state ->
                if (state != "active") 403 to JSONObject().put("error", "Гостевой доступ: $state").put("guestAccessState", state)
                else if (action == "guest-config") 200 to vless(token) else 200 to ok().put("action", action)
            }
            token.isBlank() || token in revoked -> 401 to JSONObject().put("error", "Сессия истекла")
            action == "skip-link" -> 200 to ok().also { unlinked.remove(token) }
            action == "profile" -> 200 to ok().put("linked", token !in unlinked).put("hwid", hwid)
            action == "device-heartbeat" -> 200 to ok().put("allowed", hwid !in blockedDevices)
            action == "app-announcements" -> 200 to ok().put("announcements", announcements)
            else -> 200 to ok().put("action", action).put("hwid", hwid)
        }
    }
}
