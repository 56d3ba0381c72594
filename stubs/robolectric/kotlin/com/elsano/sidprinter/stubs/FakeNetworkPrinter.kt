/*
 * Stand-in for a network receipt printer (raw TCP, as printing/network/NetworkPrinterManager.kt
 * talks to one): listens on 127.0.0.1 on an ephemeral port and keeps, per connection, every byte
 * the client sent until it closed. Start: `FakeNetworkPrinter()`, point the app at 127.0.0.1:port,
 * then `awaitJobs(n)` and read `jobs`; `close()` when done.
 */
package com.elsano.sidprinter.stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class FakeNetworkPrinter : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val lock = Object()
    private val received = ArrayList<ByteArray>()
    private val open = CopyOnWriteArrayList<Socket>()

    /** The port the printer listens on (on 127.0.0.1). */
    val port: Int = server.localPort

    /** One entry per finished connection, in the order the connections ended. */
    val jobs: List<ByteArray> get() = synchronized(lock) { received.map { it.copyOf() } }

    init {
        thread(isDaemon = true, name = "fake-network-printer-$port") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                open.add(socket)
                thread(isDaemon = true, name = "fake-network-printer-conn") { drain(socket) }
            }
        }
    }

    private fun drain(socket: Socket) {
        val buffer = ByteArrayOutputStream()
        try {
            socket.getInputStream().use { input -> input.copyTo(buffer) }
        } catch (e: Exception) {
            // A reset or close() mid-job still delivers what arrived before it.
        } finally {
            open.remove(socket)
            try { socket.close() } catch (e: Exception) {}
            synchronized(lock) {
                received.add(buffer.toByteArray())
                lock.notifyAll()
            }
        }
    }

    /** Waits until at least [count] connections have ended; false if [timeoutMs] ran out first. */
    fun awaitJobs(count: Int, timeoutMs: Long = 5_000): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (received.size < count) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return false
                lock.wait(left)
            }
            return true
        }
    }

    override fun close() {
        try { server.close() } catch (e: Exception) {}
        open.forEach { try { it.close() } catch (e: Exception) {} }
    }
}
