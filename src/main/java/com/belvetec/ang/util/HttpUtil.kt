package com.belvetec.ang.util

import com.belvetec.ang.dto.UrlContentRequest
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

/** Blocking HTTP helpers over HttpURLConnection; call them off the main thread. */
object HttpUtil {
    /**
     * Sent when a caller passes no user agent.
     */
    private const val DEFAULT_USER_AGENT = "belvetec-ang"

    /**
     * Opens [urlStr] directly when [httpPort] is 0, otherwise through the local HTTP proxy on
     * 127.0.0.1:[httpPort]. Returns null when the URL can't be opened.
     */
    fun createProxyConnection(
        urlStr: String,
        httpPort: Int,
        connectTimeout: Int,
        readTimeout: Int,
        needStream: Boolean = false,
    ): HttpURLConnection? = try {
        val url = URL(urlStr)
        // Port 0 sets no explicit proxy, so the default ProxySelector still applies. A non-HTTP
        // URL fails the cast below and ends in the catch.
        val conn = if (httpPort == 0) {
            url.openConnection()
        } else {
            url.openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", httpPort)))
        } as HttpURLConnection
        conn.connectTimeout = connectTimeout
        conn.readTimeout = readTimeout
        // Short requests ask the server to close the socket; streamed downloads (needStream) keep
        // the default keep-alive.
        if (!needStream) conn.setRequestProperty("Connection", "close")
        // HttpURLConnection follows redirects only within the same protocol, never between http
        // and https.
        conn.instanceFollowRedirects = true
        conn
    } catch (e: Exception) {
        LogUtil.e("com.belvetec.ang", "Failed to open $urlStr", e)
        null
    }

    /** The body of a GET, as text; throws IOException on a failed request. */
    fun getUrlContentWithUserAgent(url: String, userAgent: String?, timeout: Int): String {
        // Always direct (port 0), with one timeout for both connect and read.
        val conn = createProxyConnection(url, 0, timeout, timeout) ?: throw IOException("Can't open $url")
        try {
            conn.setRequestProperty("User-agent", userAgent ?: DEFAULT_USER_AGENT)
            // Reading responseCode sends the request; a non-2xx status throws before any body is
            // read.
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode} from $url")
            return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            // Runs on success and after every throw.
            conn.disconnect()
        }
    }

    /**
     * Always sends the default user agent.
     */
    fun getUrlContentWithUserAgent(request: UrlContentRequest): String =
        getUrlContentWithUserAgent(request.url, null, request.timeout)

    /** Saves the body of a GET to [outFile]; false on any failure. */
    fun downloadToFile(request: UrlContentRequest, outFile: File): Boolean =
        downloadToFileWithProgress(request.url, outFile, request.timeout) {}

    /**
     * Saves the body of a GET to [outFile], reporting progress as a fraction from 0 to 1, or null
     * when the server gives no length. Returns false on any failure.
     */
    fun downloadToFileWithProgress(
        url: String,
        outFile: File,
        timeoutMs: Int,
        onProgress: (Float?) -> Unit,
    ): Boolean {
        // A URL that can't be opened is a failure too; needStream keeps "Connection: close" off.
        val conn = createProxyConnection(url, 0, timeoutMs, timeoutMs, true) ?: return false
        return try {
            // Returning from inside try still runs finally, so the connection is disconnected.
            if (conn.responseCode !in 200..299) return false
            // -1 when the server sends no Content-Length.
            val total = conn.contentLengthLong
            var done = 0L
            conn.inputStream.use { input ->
                outFile.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        // Called after every read: 4096 of 16384 bytes gives 0.25. Without a
                        // length, null on each read.
                        onProgress(if (total > 0) done.toFloat() / total else null)
                    }
                }
            }
            true
        } catch (e: Exception) {
            LogUtil.e("com.belvetec.ang", "Download of $url failed", e)
            // outFile may already hold part of the body here.
            false
        } finally {
            conn.disconnect()
        }
    }
}
