// Stand-in for the native hev-socks5-tunnel library: the four calls XrayHevRuntime makes. It reads its config,
// and counts the packets and bytes written into the tunnel's descriptor; it forwards nothing.
package hev.htproxy

import java.io.File
import java.io.FileInputStream
import kotlin.concurrent.thread

object TProxyService {
    /**
     * Only the first two counters ever change here; the last two stay zero, whereas the library
     * also counts the traffic it writes back.
     */
    private val stats = LongArray(4)
    @Volatile private var worker: Thread? = null

    @JvmStatic
    @Synchronized
    fun TProxyStartService(configPath: String, fd: Int): Boolean {
        val tunnel = File("/proc/self/fd/$fd")
        if (worker != null || "socks5:" !in File(configPath).readText() || !tunnel.exists()) return false
        stats.fill(0)
        val input = FileInputStream(tunnel)
        val reader = thread(start = false, isDaemon = true) {
            val packet = ByteArray(1400)
            while (worker === Thread.currentThread()) {
                if (input.available() == 0) Thread.sleep(20)
                else input.read(packet).let { synchronized(stats) { stats[0]++; stats[1] += it.toLong() } }
            }
            input.close()
        }
        worker = reader
        reader.start()
        return true
    }

    @JvmStatic
    fun TProxyIsRunning(): Boolean = worker?.isAlive == true

    @JvmStatic
    fun TProxyGetStats(): LongArray = synchronized(stats) { stats.copyOf() }

    @JvmStatic
    fun TProxyStopService() = run { worker = null }
}
