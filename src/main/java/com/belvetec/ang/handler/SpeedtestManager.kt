package com.belvetec.ang.handler

import java.net.InetSocketAddress
import java.net.Socket

/** Latency probes of servers. */
object SpeedtestManager {
    /** Milliseconds a TCP connect to [host]:[port] takes, or -1 when it fails within [timeoutMs]. */
    fun socketConnectTime(host: String, port: Int, timeoutMs: Int): Long = try {
        Socket().use { socket ->
            val start = System.nanoTime()
            socket.connect(InetSocketAddress(host, port), timeoutMs)
            (System.nanoTime() - start) / 1_000_000
        }
    } catch (e: Exception) {
        -1L
    }
}
