// Stand-in for the live engine's stream transport (the engine is not rebuilt here): a TCP connection to the
// URL's host and port, opened on the main looper, that counts what it reads and reports once a second.
package io.anyrtc.live

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal class ArLiveConnection(private val address: InetSocketAddress, private val listener: Listener) {

    interface Listener {
        fun onConnecting()

        fun onConnected()

        /** The connection failed or dropped. */
        fun onClosed()

        /** Bytes and reads counted during the last second. */
        fun onTick(bytes: Long, reads: Int, connectedMs: Long)
    }

    companion object {
        const val ERR_INVALID_URL = -2
        private const val CONNECT_TIMEOUT_MS = 3000
        private const val TICK_MS = 1000L
        private val DEFAULT_PORTS = mapOf("rtmp" to 1935, "http" to 80, "https" to 443)

        /** Null for an empty or malformed URL, or one without a port its scheme does not imply. */
        fun addressOf(url: String?): InetSocketAddress? {
            if (url.isNullOrEmpty()) return null
            val uri = try {
                URI(url)
            } catch (e: Exception) {
                return null
            }
            val host = uri.host ?: return null
            val port = if (uri.port >= 0) uri.port else DEFAULT_PORTS[uri.scheme?.lowercase()] ?: return null
            return try {
                InetSocketAddress.createUnresolved(host, port)
            } catch (e: IllegalArgumentException) {
                null // port out of range
            }
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private val bytes = AtomicLong()
    private val reads = AtomicInteger()
    private var socket: Socket? = null
    private var closed = false
    private var connectedAt = 0L

    private val tick = object : Runnable {
        override fun run() {
            listener.onTick(bytes.getAndSet(0), reads.getAndSet(0), SystemClock.uptimeMillis() - connectedAt)
            handler.postDelayed(this, TICK_MS)
        }
    }

    fun open(delayMs: Long) {
        handler.postDelayed({ connect() }, delayMs)
    }

    private fun connect() {
        listener.onConnecting()
        if (closed) return
        val s = Socket()
        try {
            s.connect(InetSocketAddress(address.hostString, address.port), CONNECT_TIMEOUT_MS)
        } catch (e: IOException) {
            s.close()
            closed = true
            listener.onClosed()
            return
        }
        socket = s
        connectedAt = SystemClock.uptimeMillis()
        listener.onConnected()
        Thread({ read(s) }, "ArLiveConnection").apply { isDaemon = true }.start()
        handler.postDelayed(tick, TICK_MS)
    }

    private fun read(s: Socket) {
        val buffer = ByteArray(8192)
        try {
            val input = s.getInputStream()
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                bytes.addAndGet(n.toLong())
                reads.incrementAndGet()
            }
        } catch (e: IOException) {
            // closed here or by the peer
        }
        handler.post {
            if (!closed) {
                close()
                listener.onClosed()
            }
        }
    }

    fun close() {
        closed = true
        handler.removeCallbacksAndMessages(null)
        try {
            socket?.close()
        } catch (e: IOException) {
        }
        socket = null
    }
}
