/*
 * Runs an optional local proxy on the loopback interface that accepts HTTP CONNECT tunnels, relays
 * bytes between each client and its resolved target, and splits chosen upstream reads into timed
 * pieces. FragmentationModule builds a ProxyServer only when the stored setting is on, and the
 * server's accept loop launches one ConnectionHandler per client inside its own coroutine scope.
 * Each handler parses the first read, connects to the target, then runs an upstream relay and a
 * downstream relay at the same time. Both relays update one shared TrafficStats with per-IP byte
 * and block counts and run pattern checks through a DownstreamFilterDetector. stop() cancels the
 * scope and closes the listening socket, which ends the accept loop.
 */
package com.belvetec.ang.module

import com.belvetec.ang.handler.MmkvManager
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FragmentationModule : FeatureModule {
    override fun getName() = "FragmentationProxy"

    companion object {
        private const val TAG = "FragmentationModule"
    }

    private var proxyServer: ProxyServer? = null

    override fun isEnabled(): Boolean {
        // The stored setting defaults to false, so start() does nothing until it has been turned
        // on.
        return MmkvManager.decodeSettingsBool("pref_fragment_enabled", false)
    }

    override fun start() {
        if (!isEnabled()) {
            return
        }
        
        try {
            // proxyServer is assigned only after start() returns, so a bind failure such as a busy
            // port leaves it null and a later stop() has nothing to close.
            val server = ProxyServer()
            server.start()
            proxyServer = server
        } catch (e: Exception) {
            // Starting failed; the module stays stopped
        }
    }

    override fun stop() {
        proxyServer?.stop()
        // Clearing the reference lets the next start() build a fresh server instead of reusing a
        // cancelled scope.
        proxyServer = null
    }

    /**
     * Detects TLS/HTTP filtering patterns in downstream traffic.
     * Can be used both separately and integrated with packet fragmentation.
     */
    class DownstreamFilterDetector {

        /**
         * Detects common HTTP blocking patterns in response data
         */
        private val httpPatterns = listOf(
            "HTTP/\\d\\.\\d (403|451|502|504)".toRegex(),  // Common block status codes
            "X-Blocked-By:".toRegex(RegexOption.IGNORE_CASE), // Block header indicators
            "The page you are trying to access has been blocked".toRegex(),  // Censorship message
        )

        /**
         * Analyzes TLS handshake issues that indicate filtering
         */
        private fun checkTLS(data: ByteArray): FilterDetectionResult {
            // Header (5 bytes) plus alert level and description
            if (data.size < 7) return FilterDetectionResult.CLEAN

            // Look for TLS alert messages that often indicate blocking
            // Alert record (21) with fatal level (2)
            if (data[0].toInt() and 0xFF == 21 && data[5].toInt() and 0xFF == 2) {
                // Example: the bytes 21, 3, 3, 0, 2, 2, 40 have record type 21 and level byte 2 at
                // index 5, giving the reason "TLS_FATAL_ALERT: 40" from index 6.
                return FilterDetectionResult(
                    true,
                    "TLS_FATAL_ALERT: ${data[6].toInt() and 0xFF}",
                    "VERY_HIGH"
                )
            }

            return FilterDetectionResult.CLEAN
        }

        /*
         * Checks for HTTP-level blocking patterns in response data
         */
        private fun checkHTTP(data: ByteArray): FilterDetectionResult {
            // ISO-8859-1 maps every byte to exactly one char, so the regexes see every byte
            // position without decoding failures.
            val dataStr = data.toString(Charsets.ISO_8859_1) // Safe for binary data
            
            // The first matching pattern wins, so the list order decides which pattern text ends
            // up in the reason.
            for (pattern in httpPatterns) {
                if (pattern.containsMatchIn(dataStr)) {
                    return FilterDetectionResult(
                        true,
                        "HTTP_BLOCKING: ${pattern.pattern}",
                        "MEDIUM"
                    )
                }
            }

            return FilterDetectionResult.CLEAN
        }

        /**
         * Analyzes connection timing patterns that indicate deep packet inspection
         * blocking.
         */
        fun checkConnectionTiming(connectionDuration: Long, dataTransferred: Long): FilterDetectionResult {
            // Very fast disconnection after small data transfer often indicates blocking
            if (connectionDuration < 2000 && dataTransferred < 1000) {
                // Both limits are strict: 1999 ms with 999 bytes is flagged, while exactly 2000 ms
                // or 1000 bytes is CLEAN.
                return FilterDetectionResult(
                    true,
                    "RAPID_FAILURE: ${connectionDuration}ms, ${dataTransferred} bytes",
                    "HIGH"
                )
            }

            return FilterDetectionResult.CLEAN
        }

        /**
         * Main detection method that checks both TLS and HTTP patterns
         */
        fun checkDataStream(data: ByteArray, isTLS: Boolean): FilterDetectionResult {
            // Returning early on empty input keeps checkHTTP from scanning nothing; checkTLS also
            // returns CLEAN for any input shorter than 7 bytes.
            if (data.isEmpty()) return FilterDetectionResult.CLEAN

            return if (isTLS) checkTLS(data) else checkHTTP(data)
        }
    }

    data class FilterDetectionResult(
        val isFiltered: Boolean,
        val reason: String,
        val confidence: String = "HIGH" // VERY_HIGH, HIGH, MEDIUM
    ) {
        companion object {
            /**
             * CLEAN keeps the default confidence "HIGH" even though nothing was found; the callers
             * in this file read only isFiltered.
             */
            val CLEAN = FilterDetectionResult(false, "No filtering detected")
        }
    }

    class TrafficStats {
        /**
         * All three maps are keyed by IP string and updated with merge, which is atomic per key,
         * because the relays of many connections update them at once.
         */
        private val ul = ConcurrentHashMap<String, Long>()
        private val dl = ConcurrentHashMap<String, Long>()
        private val blocked = ConcurrentHashMap<String, Int>()
        
        fun addUpload(ip: String, bytes: Int) = ul.merge(ip, bytes.toLong(), Long::plus)
        fun addDownload(ip: String, bytes: Int) = dl.merge(ip, bytes.toLong(), Long::plus)
        fun addBlockedConnection(ip: String) = blocked.merge(ip, 1, Int::plus)
        
        fun getStats(): String {
            // Rows come only from upload entries, so an IP with downloads but no uploads is not
            // listed; 2048 uploaded bytes print as "2.0↑".
            return ul.entries.joinToString("\n") { (ip, upload) ->
                val download = dl[ip] ?: 0L
                val blocked = this.blocked[ip] ?: 0
                "${upload/1024.0}↑\t${download/1024.0}KB\tBlocked=$blocked\t$ip"
            }
        }
    }

    /**
     * Local proxy server that manages HTTP CONNECT tunneling and filtering.
     * Acts as an intermediary between the client and final destination.
     */
    class ProxyServer(private val port: Int = 4500) {
        companion object {
            private const val TAG = "ProxyServer"
        }
        private var serverSocket: ServerSocket? = null
        /**
         * SupervisorJob keeps a failing handler from cancelling its siblings or the accept loop.
         */
        private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val stats = TrafficStats()

        fun start() {
            // Binding to the loopback address with backlog 50 means only processes on this device
            // can reach the proxy.
            ServerSocket(port, 50, InetAddress.getLoopbackAddress()).apply {
                reuseAddress = true
                serverSocket = this
            }
            scope.launch {
                while (isActive) {
                    // stop() closes the socket under accept(): that ends the loop, nothing to report
                    val client = try { serverSocket?.accept() } catch (e: SocketException) { null } ?: break
                    // Handlers are children of the server scope, so scope.cancel() in stop() also
                    // cancels every running connection.
                    launch {
                        ConnectionHandler(client, stats).handle()
                    }
                    // The delay is a suspension point, so cancellation is noticed between accepts
                    // as well as through the closed socket.
                    delay(10)
                }
            }
        }
        
        fun stop() {
            // The scope is cancelled first; closing the socket then unblocks accept(), which
            // throws SocketException and breaks the loop.
            scope.cancel()
            serverSocket?.close()
        }
    }
    
    /**
     * Handles incoming connections and implements packet fragmentation.
     * Acts as an intermediary for the destination server.
     */
    class ConnectionHandler(private val clientSocket: Socket, private val stats: TrafficStats) {
       /**
        * This buffer serves the first read in handle() and then the upstream relay, which runs
        * only after that read has been consumed.
        */
       private val buffer = ByteArray(8192)
       private var targetHost: String = ""
       private var serverPort: Int = 443
       /**
        * One flag for both directions: once either relay closes a socket, both loops stop at their
        * next check.
        */
       private val socketsClosed = AtomicBoolean(false)
       private val filterDetector = DownstreamFilterDetector()

        /**
         * packetNumbers holds 1-based upstream read indexes to split, fragmentCountRange gives how
         * many pieces to cut, and intervalRange gives the pause between pieces in milliseconds.
         */
        data class FragmentParams(
            val packetNumbers: IntRange,
            val fragmentCountRange: IntRange,
            val intervalRange: LongRange
        )

        /**
         * Main connection handling method. Uses coroutines for parallel processing.
         * Implements HTTP->HTTPS redirection and manages the tunnel
         */
        suspend fun handle() = withContext(Dispatchers.IO) {
           try {
               clientSocket.apply {
                   // After 90 seconds without data a blocked read throws SocketTimeoutException,
                   // which handleException ignores, so the idle tunnel closes quietly.
                   soTimeout = 90000  // 90 seconds
                   tcpNoDelay = true  // Disable Nagle's algorithm for better latency
               }
               val clientIP = clientSocket.inetAddress.hostAddress
               
               // Only one read is taken, so the request line must arrive within its first 8192
               // bytes.
               val bytesRead = clientSocket.getInputStream().read(buffer)
               if (bytesRead == -1) {
                   return@withContext
               }
               val firstData = String(buffer, 0, bytesRead)
               
               // A non-CONNECT first read gets a redirect or a 400 response, and the finally block
               // then closes the client.
               if (!firstData.startsWith("CONNECT")) {
                   handleHttpRequest(firstData)
                   return@withContext
               }

               val (host, port) = parseConnectRequest(firstData) ?: run {
                   return@withContext
               }
               targetHost = host
               serverPort = port

               val targetIP = try { 
                   InetAddress.getByName(host).hostAddress 
               } catch (e: Exception) {
                   return@withContext
               }

               // Loopback and site-local targets are refused with no response; the client socket
               // is simply closed.
               if (isFilteredIP(targetIP)) {
                   return@withContext
               }

               val targetSocket = Socket().apply {
                   soTimeout = 90000  // 90 seconds
                   tcpNoDelay = true  // Disable Nagle's algorithm for lower latency
                   try {
                       // The return leaves the whole withContext block from inside apply, so a
                       // failed 10-second connect closes only the client, and the client receives
                       // no 200.
                       connect(InetSocketAddress(targetIP, port), 10000)
                   } catch(e: Exception) {
                       return@withContext
                   }
               }

               val connectionResponse = "HTTP/1.1 200 Connection Established\r\n" +
                                      "Proxy-agent: web/1.0\r\n\r\n"
               clientSocket.getOutputStream().write(connectionResponse.toByteArray())
               clientSocket.getOutputStream().flush()

               // coroutineScope waits for both relays to finish before the finally block closes
               // the client socket.
               coroutineScope {
                   // With the defaults "1-1", "1-1" and "4-8", only the first upstream read is
                   // selected, and because it is cut into one piece it is written whole.
                   val packetNumbers = MmkvManager.decodeSettingsString("pref_fragment_packets") ?: "1-1"
                   val fragmentLength = MmkvManager.decodeSettingsString("pref_fragment_length") ?: "1-1"
                   val fragmentInterval = MmkvManager.decodeSettingsString("pref_fragment_interval") ?: "4-8"
                   
                   val params = FragmentParams(
                       parseRange(packetNumbers),
                       parseRange(fragmentLength),
                       parseLongRange(fragmentInterval)
                   )

                   launch { relayWithFragmentation(clientSocket, targetSocket, targetIP, clientIP, params) }
                   launch { relayDirect(targetSocket, clientSocket, clientIP) }
               }
           } catch (e: Exception) {
               // Any error ends the connection
           } finally {
               safeClose(clientSocket)
           }
        }

        /**
         * Manages traffic from client with packet fragmentation support.
         * Packets whose number is in packetNumbers are fragmented.
         */
        private suspend fun relayWithFragmentation(
           clientSocket: Socket,
           targetSocket: Socket, 
           targetIP: String,
           clientIP: String,
           params: FragmentParams
        ) = withContext(Dispatchers.IO) {
           // Counting starts at 1 to match the 1-based numbers in packetNumbers.
           var packetCount = 1
           var totalBytes = 0L
           val isHttps = serverPort == 443

            try {
                val inputStream = clientSocket.getInputStream()
                val outputStream = targetSocket.getOutputStream()
                while (isActive && !socketsClosed.get()) {
                    val bytesRead = inputStream.read(buffer)
                    if (bytesRead == -1) break
                    totalBytes += bytesRead
                    // A copy is needed because the shared buffer is overwritten on the next read
                    // while fragmentData may still be pausing between writes.
                    val data = buffer.copyOf(bytesRead)

                    // Check the first packet of HTTPS traffic for TLS filtering
                    if (packetCount == 1 && isHttps) {
                        val filterResult = filterDetector.checkDataStream(data, isTLS = true)
                        if (filterResult.isFiltered) {
                            stats.addBlockedConnection(targetIP)
                        }
                    }

                    // The post-increment compares the current read number and then advances it;
                    // with 1..1 only the first read is fragmented and later reads are written
                    // whole.
                    if (packetCount++ in params.packetNumbers) {
                        fragmentData(data, targetSocket, params)
                        stats.addUpload(targetIP, bytesRead)
                    } else {
                        outputStream.write(data)
                        outputStream.flush()
                        stats.addUpload(targetIP, bytesRead)
                    }
                }
            } catch (e: Exception) {
                handleException("UPSTREAM", e, packetCount, totalBytes, targetIP)
            } finally {
                // Closing the target sets socketsClosed, which also stops the downstream loop.
                safeClose(targetSocket)
            }
        }
        
        /**
         * Manages downstream traffic with HTTP filtering detection.
         * Sends data from server to client without modifications.
         */
        private suspend fun relayDirect(
            sourceSocket: Socket,
            destSocket: Socket,
            clientIP: String
        ) = withContext(Dispatchers.IO) {
            // The resolved address of the target socket matches the targetIP used upstream, so
            // both directions count under one stats key.
            val sourceIP = sourceSocket.inetAddress.hostAddress
            val isHttps = serverPort == 443
            var packetCount = 1
            var totalBytes = 0L
            // Separate from the upstream buffer, both directions run at the same time
            val downstreamBuffer = ByteArray(8192)
            
            try {
                val inputStream = sourceSocket.getInputStream()
                val outputStream = destSocket .getOutputStream()

                while (isActive && !socketsClosed.get()) {
                    val bytesRead = inputStream.read(downstreamBuffer)
                    if (bytesRead == -1) break
                    totalBytes += bytesRead
                    
                    // Detect filtering in plain HTTP responses from the server
                    // Only the first few packets are checked
                    if (packetCount++ <= 3 && !isHttps) {
                        val dataCopy = downstreamBuffer.copyOf(bytesRead) // Copy buffer to avoid modifying original
                        val filterResult = filterDetector.checkDataStream(dataCopy, isTLS = false)
                        if(filterResult.isFiltered) {
                            stats.addBlockedConnection(sourceIP)
                        }
                    }

                    // Downstream bytes are forwarded unchanged; the filter check only counts
                    // matches.
                    outputStream.write(downstreamBuffer, 0, bytesRead)
                    outputStream.flush() // Ensure data is sent immediately
                    stats.addDownload(sourceIP, bytesRead)
                }
            } 
            catch (e: Exception) {
                handleException("DOWNSTREAM", e, packetCount, totalBytes, sourceIP)
            } 
            finally {
                safeClose(sourceSocket)
            }
        }

        /**
         * Parses HTTP CONNECT request to get target host and port.
         * Example request: "CONNECT example.com:443 HTTP/1.1"
         */
        private fun parseConnectRequest(data: String): Pair<String, Int>? {
            // "CONNECT example.com:443 HTTP/1.1" splits into ["CONNECT", "example.com", "443",
            // "HTTP/1.1…"]; a non-numeric third part falls back to port 443.
            val parts = data.split(' ', ':')
            return if (parts.size >= 3) {
                val host = parts[1]
                val port = parts[2].toIntOrNull() ?: 443
                host to port
            } else null
        }

        /**
         * Handles regular HTTP requests by redirecting to HTTPS.
         * Returns 302 Found with HTTPS URL or 400 Bad Request.
         */
        private fun handleHttpRequest(data: String) {
            // The second space-separated token of the request line is the requested URL; without
            // one, the client gets 400.
            val path = data.split(' ').getOrNull(1) ?: run {
                val response = "HTTP/1.1 400 Bad Request\r\n\r\n".toByteArray()
                clientSocket.getOutputStream().write(response)
                return
            }
            
            if (path.startsWith("http://")) {
                val httpsUrl = path.replace("http://", "https://")
                val redirect = "HTTP/1.1 302 Found\r\n" +
                             "Location: $httpsUrl\r\n" +
                             "Proxy-agent: web/1.0\r\n\r\n"
                clientSocket.getOutputStream().write(redirect.toByteArray())
            } else {
                val response = "HTTP/1.1 400 Bad Request\r\n\r\n".toByteArray()
                clientSocket.getOutputStream().write(response)
            }
        }

        /**
         * Splits data into fragments and sends them sequentially.
         * Uses random delays between fragments.
         */
        private suspend fun fragmentData(data: ByteArray, targetSocket: Socket, params: FragmentParams) {
            // Data of two bytes or fewer is sent in one write without splitting.
            if (data.size <= 2) {
                targetSocket.getOutputStream().write(data)
                return
            }

            // The random count is clamped to [1, data.size]; for example, the range 3..5 may pick
            // 4 for a 10-byte read.
            val numSegments = params.fragmentCountRange.random()
                .coerceAtMost(data.size).coerceAtLeast(1)
            
            if (numSegments == 1) {
                targetSocket.getOutputStream().write(data)
                return
            }

            // Integer division: 10 bytes in 4 segments gives approxLen 2.
            val approxLen = data.size / numSegments
            val breakpoints = mutableListOf<Int>()
            var lastBreak = 0

            // Each breakpoint leaves at least approxLen bytes before it and for each remaining
            // segment: for size 10, count 4 and length 2, the windows are 2..4, then from
            // lastBreak+2 to 6, then 8..8, so choosing 3 and 6 gives breaks [3, 6, 8].
            for (i in 1..<numSegments) {
                val minBreak = lastBreak + approxLen
                val maxBreak = data.size - (numSegments - i) * approxLen
                // An empty window skips that break, so fewer pieces than numSegments may be sent.
                if (minBreak > maxBreak) continue
                lastBreak = (minBreak..maxBreak).random()
                breakpoints.add(lastBreak)
            }
            // The sort keeps offsets ascending so each write starts where the previous one ended.
            if (breakpoints.size > 1) breakpoints.sort()

            val outputStream = targetSocket.getOutputStream()
            var writeStart = 0
            breakpoints.forEach { writeEnd ->
                outputStream.write(data, writeStart, writeEnd - writeStart)
                outputStream.flush()
                // A pause follows every piece except the last, with a random value from
                // intervalRange in milliseconds.
                delay(params.intervalRange.random())
                writeStart = writeEnd
            }
            
            // The tail from the last breakpoint to the end goes out without a pause; with breaks
            // [3, 6, 8] it is bytes 8..9.
            outputStream.write(data, writeStart, data.size - writeStart)
            outputStream.flush() // Ensure final fragment is sent
        }

        /**
         * Parses range string (e.g., "1-3") into IntRange
         */
        private fun parseRange(range: String) = try {
            // "1-3" gives 1..3 and "3" gives 3..3; anything that fails to parse, including a
            // leading minus sign, falls back to 1..1.
            val parts = range.split("-")
            if (parts.size == 2) parts[0].toInt()..parts[1].toInt()
            else range.toInt().let { it..it }
        } catch (e: Exception) { 1..1 }

        /**
         * Parses range string (e.g., "4-8") into LongRange
         */
        private fun parseLongRange(range: String) = try {
            val parts = range.split("-")
            // Parsing matches parseRange, but a bad value falls back to 4..8 milliseconds.
            if (parts.size == 2) parts[0].toLong()..parts[1].toLong()
            else range.toLong().let { it..it }
        } catch (e: Exception) { 4L..8L }
        
        private fun safeClose(socket: Socket) {
            try {
                // The flag is set before the close even when the socket is already closed, so a
                // call from either relay stops both loops.
                socketsClosed.set(true)
                if (!socket.isClosed) {
                    socket.close()
                }
            } catch (e: Exception) {
                // Closing errors are ignored
            }
        }
        
        private fun handleException(direction: String, e: Exception, packets: Int, bytes: Long, ip: String) {
            // Timeouts and unlisted exception types are ignored; a SocketException whose message
            // contains "reset", and every SSLException, count one blocked connection for the given
            // IP.
            when (e) {
                is SocketTimeoutException -> {}
                is SocketException -> {
                    if (e.message?.contains("reset") == true) {
                        stats.addBlockedConnection(ip)
                    }
                }
                is SSLException -> {
                    stats.addBlockedConnection(ip)
                }
            }
        }

        /**
         * Site-local covers the private IPv4 blocks 10/8, 172.16/12 and 192.168/16; an address
         * that fails to parse counts as not filtered.
         */
        private fun isFilteredIP(ip: String) = 
            try {
                val addr = InetAddress.getByName(ip)
                addr.isLoopbackAddress || addr.isSiteLocalAddress
            } catch (e: Exception) { false }
    }
}
