/*
 * Bridge handler that copies the first argument to the clipboard as plain text. Longer than 8192
 * characters fails the require check.
 */
package com.alrivio.vpn

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import org.json.JSONArray

internal suspend fun AndroidVihtBridge.copyToClipboard(args: JSONArray) {
    val text = args.getString(0)
    require(text.length <= 8192)
    val clip = ClipData.newPlainText("Viht", text)
    // The sensitive-content flag only exists from API 33, and it hides the copied text from
    // clipboard previews.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
    }
    (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)
}
