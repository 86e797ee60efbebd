package com.alrivio.vpn

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val page = Page()

    private fun opened() = shadowOf(page.activity).nextStartedActivity.action

    @Test
    fun systemInfoVersionAndLoginItems() {
        assertEquals("android", page.json("getSystemInfo").getString("platform"))
        assertEquals("\"2.0.0.12\"", page.call("getAppVersion"))
        assertFalse(page.json("getLoginItemSettings").getBoolean("openAtLogin"))
        assertFalse(page.json("setLoginItemSettings", "[{}]").getBoolean("ok"))
        assertEquals("Недоступный метод Android: nope", page.json("nope").getString("error"))
    }

    @Test
    fun desktopPreferencesTakeBooleansOnly() {
        assertFalse(page.json("setDesktopPreferences", """[{"notifyUpdate":"yes"}]""").getBoolean("ok"))
        page.call("setDesktopPreferences", """[{"notifyUpdate":false}]""")
        assertFalse(page.json("getDesktopPreferences").getBoolean("notifyUpdate"))
    }

    @Test
    fun linksAndSettingsOpenTheirScreens() {
        page.call("openExternal", """["https://example.org/help"]""")
        assertEquals(Intent.ACTION_VIEW, opened())
        assertFalse(page.json("openExternal", """["ftp://x"]""").getBoolean("ok"))
        page.call("openNotificationSettings")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened())
        page.call("openBatterySettings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened())
        page.call("openVpnSettings")
        assertEquals(Settings.ACTION_VPN_SETTINGS, opened())
        page.call("openVpnNotificationSettings")
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened())
        assertEquals("""{"ok":true,"enabled":true,"tileAdded":false}""", page.call("getVpnNotificationSettings"))
    }

    @Test
    fun copyTextFillsTheClipboardUpToItsLimit() {
        page.call("copyText", """["abc"]""")
        assertEquals("abc", page.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertFalse(page.json("copyText", "[\"${"a".repeat(8193)}\"]").getBoolean("ok"))
    }

    @Test
    fun quickTileAndInstalledApps() {
        assertEquals("""{"ok":true}""", page.call("addQuickTile"))
        val bank = ResolveInfo().apply {
            nonLocalizedLabel = "Банк"
            activityInfo = ActivityInfo().apply { packageName = "com.bank.app"; name = "Main" }
        }
        shadowOf(page.activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), bank)
        assertEquals("""[{"packageName":"com.bank.app","label":"Банк"}]""", page.call("getInstalledApps"))
    }
}
