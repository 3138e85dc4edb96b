// Stand-in for libadb-android's AbsAdbConnectionManager (the library is not served by a
// registry). It stands for the phone's ADB daemon: pair/connect/autoConnect open a TCP
// connection to the given loopback host and port (failing when nothing listens there, as on a
// phone with wireless debugging off) and then count as connected; openStream("exec:CMD") runs
// CMD with this machine's `sh -c`. Only the members the app calls.
package io.github.muntashirakon.adb

import android.content.Context
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.PrivateKey
import java.security.cert.Certificate

abstract class AbsAdbConnectionManager {
    private var api = 0
    private var host = ""
    private var port = 0
    private var socket: Socket? = null

    abstract fun getPrivateKey(): PrivateKey
    abstract fun getCertificate(): Certificate
    abstract fun getDeviceName(): String

    fun setApi(api: Int) { this.api = api }

    val isConnected: Boolean get() = socket?.isClosed == false

    /** Pairs with the daemon's pairing port; any code is taken. */
    fun pair(host: String, port: Int, pairingCode: String): Boolean {
        Socket().use { it.connect(InetSocketAddress(host, port), 4000) }
        this.host = host; this.port = port
        return true
    }

    fun connect(host: String, port: Int): Boolean {
        disconnect()
        socket = Socket().apply { connect(InetSocketAddress(host, port), 4000) }
        this.host = host; this.port = port
        return true
    }

    /** Connects again to the last paired or connected port. */
    fun autoConnect(context: Context, timeoutMillis: Long): Boolean {
        if (host.isEmpty()) return false
        return try { connect(host, port) } catch (_: IOException) { false }
    }

    fun disconnect() {
        socket?.close()
        socket = null
    }

    fun openStream(destination: String): AdbStream {
        if (!isConnected) throw IOException("Not connected to ADB.")
        if (!destination.startsWith("exec:")) throw IOException("Unsupported service: $destination")
        val p = ProcessBuilder("sh", "-c", destination.removePrefix("exec:")).start()
        Thread { p.errorStream.readBytes() }.apply { isDaemon = true }.start()
        return AdbStream(p)
    }
}
