/*
 * Gives the device a random UUID as hwid, created on first use and reused afterwards, and builds a
 * manufacturer-and-model string.
 */
package com.alrivio.vpn

import android.content.Context
import android.os.Build
import java.util.UUID

object VihtPreferences {
    @Synchronized
    fun getHwid(context: Context): String {
        val preferences = context.getSharedPreferences("viht_device", Context.MODE_PRIVATE)
        return preferences.getString("hwid", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("hwid", it).apply() }
    }

    fun getDeviceModel() = "${Build.MANUFACTURER} ${Build.MODEL}"
}
