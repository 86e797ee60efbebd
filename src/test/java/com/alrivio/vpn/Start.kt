package com.alrivio.vpn

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start (README): MainActivity under Robolectric; each `method [arguments]` of -Dcalls, split by " ; ", goes
 *  through the page's bridge in order, and every reply and event is printed as the page receives it. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val page = Page()
        for (call in System.getProperty("calls", "getSystemInfo []").split(" ; ")) {
            val (method, arguments) = call.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "[]" } }
            page.call(method, arguments)
        }
        page.await { Thread.sleep(500).takeIf { page.scripts.isNotEmpty() } }
        page.scripts.forEach(::println)
    }
}
