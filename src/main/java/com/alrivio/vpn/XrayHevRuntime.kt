/*
 * Runs Xray as a child process listening on a local SOCKS5 port and attaches hev-socks5-tunnel to
 * the VPN TUN descriptor, so tunnel traffic is forwarded into that port. start picks a free port
 * and random credentials, launches the core through startCore, writes the hev YAML and then starts
 * the native tunnel. Any failure calls stop, which tears down both halves and deletes both config
 * files. While running, the instance is published in active, publishTraffic turns the tunnel's
 * cumulative counters into rates, and diagnosticSnapshot reads the child's /proc entries.
 */
package com.alrivio.vpn

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import hev.htproxy.TProxyService
import java.io.File
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class XrayHevRuntime(private val context: Context) {
    class StartupFailure(message: String) : IllegalStateException(message)

    private val directory = File(context.noBackupFilesDir, "xray-hev")
    private val configFile = File(directory, "config.json")
    private val hevFile = File(directory, "hev.yml")
    private var process: Process? = null
    /**
     * Parsed from the shell's first output line; it stays null when that line is missing or not a
     * number.
     */
    private var childPid: Long? = null
    private var hevStarted = false
    /**
     * Previous counter sample and its time, used by publishTraffic to compute per-interval speeds.
     */
    private var lastUp = 0L
    private var lastDown = 0L
    private var lastTime = 0L

    init { directory.mkdirs() }

    fun start(source: String, healthPort: Int, tun: () -> Int) {
        // Port 0 makes the OS assign a free port, and the socket is closed at once so Xray can
        // bind it.
        val socksPort = ServerSocket(0).use { it.localPort }
        // Dashes are stripped so both credentials are purely alphanumeric, as hevConfig requires.
        val user = UUID.randomUUID().toString().replace("-", "")
        val password = UUID.randomUUID().toString().replace("-", "")
        // The SOCKS port doubles as the readiness port, so startCore returns only once Xray
        // accepts connections there.
        startCore(XrayConfigBuilder.build(source, socksPort, healthPort, user, password), socksPort)
        try {
            hevFile.writeText(hevConfig(socksPort, user, password))
            // The TUN descriptor is requested only after the core is ready.
            val fd = tun()
            if (!TProxyService.TProxyStartService(hevFile.absolutePath, fd))
                throw IllegalStateException("Не удалось запустить hev tunnel")
            hevStarted = true
            // The short pause lets a tunnel that exits immediately after starting be caught by the
            // running check.
            SystemClock.sleep(100)
            if (!TProxyService.TProxyIsRunning()) throw IllegalStateException("hev tunnel завершился при запуске")
            // Seeds the time baseline for the first publishTraffic interval.
            lastTime = SystemClock.elapsedRealtime()
            active = this
            val engine = "Xray 26.10.31 + hev-socks5-tunnel 2.19.3 (experimental)"
            lastEngine = engine
            DiagnosticLogStore.append(context, "VPN engine: $engine")
        } catch (exception: Exception) {
            stop()
            throw exception
        }
    }

    fun startCore(config: JSONObject, readyPort: Int) {
        // A second start without stop throws IllegalStateException.
        check(process == null)
        configFile.writeText(config.toString())
        try {
            // The shell prints its own PID and then execs Xray, so that PID belongs to the Xray process.
            process = ProcessBuilder(
                "/system/bin/sh",
                "-c",
                "echo $$; exec \"$1\" run -config \"$2\" >/dev/null 2>&1",
                "viht-xray",
                executable(context).absolutePath,
                configFile.absolutePath,
            ).redirectError(File("/dev/null")).start()
            // Reading closes stdout; the shell wrote only its PID there, since Xray's output is
            // sent to /dev/null.
            childPid = process!!.inputStream.bufferedReader().use { it.readLine()?.toLongOrNull() }
            val deadline = SystemClock.elapsedRealtime() + 5_000
            var ready = false
            // Polls for up to 5 seconds, with connects of at most 150 ms and 30 ms pauses, and
            // stops early if the process dies.
            while (SystemClock.elapsedRealtime() < deadline) {
                if (process?.isAlive != true) break
                ready = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", readyPort), 150) } }.isSuccess
                if (ready) break
                SystemClock.sleep(30)
            }
            if (!ready || process?.isAlive != true) {
                // An exit code exists only if the process has ended; otherwise the reason is
                // reported as a timeout.
                val exitCode = process?.takeIf { !it.isAlive }?.exitValue()
                val reason = exitCode?.let { "exit code $it" } ?: "readiness timeout"
                DiagnosticLogStore.append(context, "Xray startup failed: $reason")
                throw StartupFailure("Не удалось запустить ядро Xray")
            }
        } catch (exception: Exception) {
            stop()
            throw exception
        }
    }

    fun publishTraffic() {
        if (!hevStarted || !TProxyService.TProxyIsRunning()) return
        val stats = TProxyService.TProxyGetStats()
        if (stats.size != 4) return
        val now = SystemClock.elapsedRealtime()
        // At least 1 ms avoids division by zero; for example, 500 ms and 2,097,152 new bytes give
        // 0.5 s and 4 MiB/s.
        val seconds = (now - lastTime).coerceAtLeast(1).toDouble() / 1_000.0
        val up = stats[1]
        val down = stats[3]
        VpnStatus.traffic(
            JSONObject()
                .put("bytesSent", up)
                .put("bytesReceived", down)
                .put("speedUp", (up - lastUp).coerceAtLeast(0) / seconds / 1_048_576)
                .put("speedDown", (down - lastDown).coerceAtLeast(0) / seconds / 1_048_576),
        )
        lastTime = now; lastUp = up; lastDown = down
    }

    fun diagnosticSnapshot(): String {
        val pid = childPid
        val childSnapshot = pid?.let {
            runCatching {
                val memoryAndThreads = File("/proc/$it/status").readLines()
                    .filter { it.startsWith("VmRSS:") || it.startsWith("Threads:") }
                    .joinToString("; ")
                // Splitting after the last ") " skips the command name, which may contain spaces;
                // indices 11 and 12 are then utime and stime, in clock ticks.
                val cpuFields = File("/proc/$it/stat").readText()
                    .substringAfterLast(") ")
                    .split(' ')
                val cpuTicks = cpuFields[11].toLong() + cpuFields[12].toLong()
                val hz = Os.sysconf(OsConstants._SC_CLK_TCK)
                "pid=$it; $memoryAndThreads; CPU ticks=$cpuTicks; clock ticks/sec=$hz"
            }.getOrNull() ?: "child counters unavailable"
        } ?: "child counters unavailable on this Android version"
        return "Xray + hev active: ${process?.isAlive == true}; $childSnapshot"
    }

    fun stop() {
        // stop can be called repeatedly, whether after a partial start or when nothing is running.
        if (active === this) active = null
        if (hevStarted) runCatching { TProxyService.TProxyStopService() }
        hevStarted = false
        process?.run {
            destroy()
            // The process is given 1.5 s to exit on its own before a forced kill with another 1.5
            // s wait.
            if (!waitFor(1_500, TimeUnit.MILLISECONDS)) destroyForcibly().waitFor(1_500, TimeUnit.MILLISECONDS)
        }
        process = null; childPid = null; configFile.delete(); hevFile.delete()
    }

    companion object {
        /**
         * Set only by a successful start and cleared by stop on the same instance.
         */
        @Volatile var active: XrayHevRuntime? = null
            private set

        @Volatile var lastEngine = "VPN engine has not started in this process"

        fun executable(context: Context) = File(context.applicationInfo.nativeLibraryDir, "libvihtxray.so")

        /**
         * Requires Android 10 or later, the legacy core to be off, the experimental flag on
         * devices from one manufacturer, the packaged binary, and a source that XrayConfigBuilder
         * supports.
         */
        fun available(context: Context, source: String): Boolean {
            val preferences = context.getSharedPreferences("viht_ui_settings", Context.MODE_PRIVATE)
            val settings = JSONObject(preferences.getString("vpnSettings", "{}") ?: "{}")
            val samsung = Build.MANUFACTURER.equals("samsung", ignoreCase = true)
            val experimental = settings.optBoolean("experimentalXrayHev", false)
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !settings.optBoolean("legacyVpnCore", false) &&
                (!samsung || experimental) &&
                executable(context).isFile &&
                XrayConfigBuilder.supported(source)
        }

        fun hevConfig(port: Int, username: String, password: String): String {
            // These checks keep the interpolated values from breaking the quoted YAML fields
            // below.
            require(port in 1..65535)
            require(username.matches(Regex("[A-Za-z0-9]+")))
            require(password.matches(Regex("[A-Za-z0-9]+")))
            return """
                tunnel:
                  mtu: 1400
                  ipv4: 172.19.0.1
                  ipv6: 'fdfe:dcba:9876::1'
                socks5:
                  address: 127.0.0.1
                  port: $port
                  udp: 'udp'
                  username: '$username'
                  password: '$password'
                misc:
                  log-level: warn
                  log-file: null
                  connect-timeout: 10000
                  tcp-read-write-timeout: 300000
                  udp-read-write-timeout: 60000
            """.trimIndent()
        }
    }
}
