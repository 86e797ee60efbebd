package com.alrivio.vpn

import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object XrayConfigBuilder {
    private fun parse(source: String): Map<String, String>? = runCatching {
        val uri = URI(source.trim())
        val host = uri.host?.removeSurrounding("[", "]")
        if (!uri.scheme.equals("vless", true) || uri.userInfo.isNullOrBlank() || host.isNullOrBlank() || uri.port !in 1..65535) return null
        // Query pairs come after the defaults, so ?security=tls&type=ws replaces none and tcp.
        // Pairs without '=' are dropped, a repeated key keeps its last value, and only values are
        // URL-decoded, so path=%2Fws gives /ws.
        mapOf("id" to uri.userInfo, "address" to host, "port" to "${uri.port}", "security" to "none", "type" to "tcp") +
            uri.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    }.getOrNull()

    fun supported(source: String) = parse(source)?.let { it["security"] in setOf("none", "tls", "reality") && it["type"] in setOf("tcp", "ws", "grpc") } == true

    fun build(source: String, socksPort: Int, healthPort: Int, user: String, password: String): JSONObject {
        val link = parse(source)?.takeIf { supported(source) } ?: throw IllegalArgumentException("Неподдерживаемая ссылка VLESS")
        val serverName = link["sni"]?.ifBlank { null } ?: link["address"]
        val stream = JSONObject().put("network", link["type"]).put("security", link["security"])
        // org.json's put removes a key given null, so an absent fp, alpn or flow leaves no key at
        // all. Reality falls back to fingerprint chrome and to an empty publicKey and shortId.
        when (link["security"]) {
            "tls" -> stream.put("tlsSettings", JSONObject().put("serverName", serverName).put("fingerprint", link["fp"])
                .put("alpn", link["alpn"]?.let { JSONArray(it.split(',')) }))
            "reality" -> stream.put("realitySettings", JSONObject().put("serverName", serverName).put("fingerprint", link["fp"] ?: "chrome")
                .put("publicKey", link["pbk"].orEmpty()).put("shortId", link["sid"].orEmpty()))
        }
        // For ws, the path defaults to / and the Host header to the server name, that is sni or
        // else the address.
        when (link["type"]) {
            "ws" -> stream.put("wsSettings", JSONObject().put("path", link["path"] ?: "/").put("headers", JSONObject().put("Host", link["host"] ?: serverName)))
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", link["serviceName"].orEmpty()))
        }
        val account = JSONObject().put("id", link["id"]).put("encryption", "none").put("flow", link["flow"]?.ifBlank { null })
        // In this config format the first outbound, proxy, takes all traffic that no rule matches.
        // The one rule sends private, loopback and link-local ranges of both address families to
        // direct.
        return JSONObject("""{"inbounds": [{"tag": "socks", "listen": "127.0.0.1", "port": $socksPort, "protocol": "socks",
            "settings": {"auth": "password", "udp": true, "accounts": [{"user": "$user", "pass": "$password"}]}},
            {"tag": "health", "listen": "127.0.0.1", "port": $healthPort, "protocol": "http"}],
            "outbounds": [{"tag": "proxy", "protocol": "vless", "streamSettings": $stream, "settings": {"vnext": [
            {"address": ${JSONObject.quote(link["address"])}, "port": ${link["port"]}, "users": [$account]}]}},
            {"tag": "direct", "protocol": "freedom"}, {"tag": "block", "protocol": "blackhole"}],
            "routing": {"rules": [{"type": "field", "outboundTag": "direct", "ip": ["10.0.0.0/8", "172.16.0.0/12",
            "192.168.0.0/16", "127.0.0.0/8", "169.254.0.0/16", "fc00::/7", "fe80::/10"]}]}}""")
    }
}
