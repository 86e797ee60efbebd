package com.alrivio.vpn

/**
 * Process-wide flag telling whether the app is in the foreground.
 */
object AppVisibility {
    /**
     * Volatile makes a write on one thread visible to readers on others.
     */
    @Volatile
    var isForeground = false
}
