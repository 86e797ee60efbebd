package com.alrivio.vpn

import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/** Turns a vless:// link into an Xray config: local socks and health inbounds, the server as outbound. */
object XrayConfigBuilder {
    private class Link(val id: String, val host: String, val port: Int, val query: Map<String, String>) {
        val security = query["security"] ?: "none"
        val network = query["type"] ?: "tcp"
    }

    private val privateRanges = listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "127.0.0.0/8",
        "169.254.0.0/16", "100.64.0.0/10", "::1/128", "fc00::/7", "fe80::/10")

    private fun parse(source: String): Link? = runCatching {
        val uri = URI(source.trim())
        val host = uri.host?.removeSurrounding("[", "]")
        if (!uri.scheme.equals("vless", true) || uri.userInfo.isNullOrBlank() || host.isNullOrBlank() || uri.port !in 1..65535) {
            return null
        }
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        Link(uri.userInfo, host, uri.port, query)
    }.getOrNull()

    fun supported(source: String): Boolean {
        val link = parse(source) ?: return false
        return link.security in setOf("none", "tls", "reality") && link.network in setOf("tcp", "ws", "grpc")
    }

    fun build(source: String, socksPort: Int, healthPort: Int, user: String, password: String): JSONObject {
        val link = parse(source)?.takeIf { supported(source) } ?: throw IllegalArgumentException("Неподдерживаемая ссылка VLESS")
        val query = link.query
        val serverName = query["sni"]?.takeIf { it.isNotBlank() } ?: link.host
        val stream = JSONObject().put("network", link.network).put("security", link.security)
        when (link.security) {
            "tls" -> stream.put("tlsSettings", JSONObject().put("serverName", serverName).apply {
                query["fp"]?.let { put("fingerprint", it) }
                query["alpn"]?.let { put("alpn", JSONArray(it.split(','))) }
            })
            "reality" -> stream.put("realitySettings", JSONObject().put("serverName", serverName)
                .put("fingerprint", query["fp"] ?: "chrome").put("publicKey", query["pbk"].orEmpty())
                .put("shortId", query["sid"].orEmpty()))
        }
        when (link.network) {
            "ws" -> stream.put("wsSettings", JSONObject().put("path", query["path"] ?: "/")
                .put("headers", JSONObject().put("Host", query["host"] ?: serverName)))
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", query["serviceName"].orEmpty()))
        }
        val account = JSONObject().put("id", link.id).put("encryption", "none")
        query["flow"]?.takeIf { it.isNotBlank() }?.let { account.put("flow", it) }
        val server = JSONObject().put("address", link.host).put("port", link.port).put("users", JSONArray().put(account))
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray()
                .put(JSONObject().put("tag", "socks").put("listen", "127.0.0.1").put("port", socksPort).put("protocol", "socks")
                    .put("settings", JSONObject().put("auth", "password").put("udp", true)
                        .put("accounts", JSONArray().put(JSONObject().put("user", user).put("pass", password)))))
                .put(JSONObject().put("tag", "health").put("listen", "127.0.0.1").put("port", healthPort).put("protocol", "http")))
            .put("outbounds", JSONArray()
                .put(JSONObject().put("tag", "proxy").put("protocol", "vless")
                    .put("settings", JSONObject().put("vnext", JSONArray().put(server))).put("streamSettings", stream))
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                .put(JSONObject().put("tag", "block").put("protocol", "blackhole")))
            .put("routing", JSONObject().put("rules", JSONArray()
                .put(JSONObject().put("type", "field").put("ip", JSONArray(privateRanges)).put("outboundTag", "direct"))))
    }
}
