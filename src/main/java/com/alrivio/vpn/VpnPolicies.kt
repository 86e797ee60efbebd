package com.alrivio.vpn

import org.json.JSONObject

class RoutingSettings(val routes: List<Pair<String, Int>> = listOf("0.0.0.0" to 0, "::" to 0))

object PaymentNetworkPolicy {
    fun directPackages(ownPackage: String, settings: JSONObject): List<String> {
        val apps = settings.optJSONArray("directApps") ?: return emptyList()
        return (0 until apps.length()).map { apps.optString(it) }.filter { it.isNotBlank() && it != ownPackage }.distinct()
    }
}

object DeviceAccessPolicy {
    fun denied(result: JSONObject) = result.optJSONObject("data")?.opt("allowed") == false
}
