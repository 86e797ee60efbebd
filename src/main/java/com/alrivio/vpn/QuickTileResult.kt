/*
 * Bridge handler returning the activity's add-quick-tile result.
 */
package com.alrivio.vpn

import org.json.JSONObject

internal suspend fun AndroidVihtBridge.quickTileResult(): JSONObject = activity.addQuickTile()
