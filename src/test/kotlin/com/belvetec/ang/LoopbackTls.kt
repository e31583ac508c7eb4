package com.belvetec.ang

import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

/**
 * TLS for the leftover handlers' fixed https hosts in tests: loopback-tls.p12 holds a self-signed
 * certificate for updates/assets/config-{a,b,c}.example and 127.0.0.1 (password "loopback").
 */
object LoopbackTls {
    const val PASS = "loopback"
    /**
     * A file path, so it can also be set as javax.net.ssl.trustStore; the resource has to be a
     * plain file on disk.
     */
    val storePath: String get() = java.io.File(LoopbackTls::class.java.getResource("/loopback-tls.p12")!!.toURI()).path
    /**
     * The same store supplies the server key and the trusted certificate, so client and server
     * accept each other.
     */
    val context: SSLContext by lazy {
        val ks = KeyStore.getInstance("PKCS12").apply { java.io.File(storePath).inputStream().use { load(it, PASS.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS.toCharArray()) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
    }

    /** Runs [block] with HttpsURLConnection trusting the test certificate and direct (port 0) connections sent to [direct]. */
    fun <T> routed(direct: TunnelProxy, block: () -> T): T {
        // Both defaults are process-wide; they are restored in finally so later tests see the
        // originals.
        val oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        val oldSelector = ProxySelector.getDefault()
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        // Every connection that goes through the default selector, including HttpUtil's port-0
        // ones, is sent to the tunnel proxy.
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("127.0.0.1", direct.port)))
        try {
            return block()
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory)
            ProxySelector.setDefault(oldSelector)
        }
    }
}

/**
 * A loopback HTTP proxy: answers CONNECT, ends the tunnel in TLS and serves [files] ("host/path") with 200, else 404.
 * While [broken] it drops each connection at once; with [stallMs] a body starts that late and comes in 4 KB records.
 */
class TunnelProxy(@Volatile var files: Map<String, ByteArray> = emptyMap()) : AutoCloseable {
    /**
     * Port 0 picks a free port, bound on loopback only.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    /**
     * "host/path" keys of the files actually served, for assertions.
     */
    val served = CopyOnWriteArrayList<String>()
    @Volatile var broken = false
    @Volatile var stallMs = 0L

    init {
        thread(isDaemon = true) {
            while (true) {
                // close() makes accept() throw, which ends the loop.
                val s = try { server.accept() } catch (e: IOException) { break }
                // One daemon thread per connection; its errors are swallowed so one bad client
                // doesn't stop the proxy.
                thread(isDaemon = true) { runCatching { serve(s) } }
            }
        }
    }

    private fun serve(raw: Socket) = raw.use {
        if (broken) return@use
        // The request line is "CONNECT host:port HTTP/1.1"; its second field without the port is
        // the host.
        val host = head(raw.getInputStream()).split(' ')[1].substringBefore(':')
        raw.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
        // Layers TLS on the connected socket. With autoClose false, closing tls leaves raw to the
        // enclosing use.
        val tls = LoopbackTls.context.socketFactory.createSocket(raw, "localhost", raw.port, false) as SSLSocket
        // Takes the server side of the handshake, using the key from loopback-tls.p12.
        tls.useClientMode = false
        // The inner request's path is appended, e.g. "config-b.example/v2ray.json".
        val key = host + head(tls.inputStream).split(' ')[1]
        val body = files[key]?.also { served += key }
        tls.outputStream.apply {
            write("HTTP/1.1 ${if (body == null) "404 Not Found" else "200 OK"}\r\nContent-Length: ${body?.size ?: 0}\r\nConnection: close\r\n\r\n".toByteArray())
            flush()
            // The head is already flushed, so the client gets the status and then waits stallMs
            // for the body.
            if (body != null && stallMs > 0) Thread.sleep(stallMs)
            // 10000 bytes go out as 4096, 4096 and 1808.
            body?.indices?.step(4096)?.forEach { write(body, it, minOf(4096, body.size - it)) }
            flush()
        }
        tls.close()
    }

    override fun close() = server.close()
}

/** Reads an HTTP head (up to the blank line) byte by byte, so nothing after it is consumed. */
fun head(input: InputStream): String {
    val b = StringBuilder()
    // Also stops at EOF and returns whatever was read.
    while (!b.endsWith("\r\n\r\n")) {
        val c = input.read()
        if (c < 0) break
        // Each byte becomes one char, so only ASCII heads read correctly.
        b.append(c.toChar())
    }
    return b.toString()
}
