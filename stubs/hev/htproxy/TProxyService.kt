// Stand-in for the native hev-socks5-tunnel library (libhev-socks5-tunnel.so and its JNI class):
// the four calls XrayHevRuntime makes. It reads the YAML config that it is given, takes the tunnel's
// descriptor and counts the packets and bytes that the system writes into it; it forwards nothing.
package hev.htproxy

import java.io.File
import java.io.FileInputStream
import kotlin.concurrent.thread

object TProxyService {
    private val stats = LongArray(4)
    @Volatile private var worker: Thread? = null

    @JvmStatic
    @Synchronized
    fun TProxyStartService(configPath: String, fd: Int): Boolean {
        val config = File(configPath).takeIf { it.isFile }?.readText() ?: return false
        val tunnel = File("/proc/self/fd/$fd")
        if (worker != null || !config.contains("socks5:") || !tunnel.exists()) return false
        stats.fill(0)
        val input = FileInputStream(tunnel)
        val reader = thread(start = false, isDaemon = true, name = "hev-socks5-tunnel") {
            input.use {
                val packet = ByteArray(1400)
                while (worker === Thread.currentThread()) {
                    val size = it.read(packet)
                    if (size < 0) break
                    synchronized(stats) { stats[0]++; stats[1] += size.toLong() }
                }
            }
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
    @Synchronized
    fun TProxyStopService() {
        worker = null
    }
}
