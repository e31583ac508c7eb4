/*
 * Robolectric tests of code that reaches fixed hosts or ports. RemoteConfigManager runs through
 * the TLS-ending TunnelProxy, MatomoTracker against an HTTPS MockWebServer, FragmentationModule's
 * proxy on port 4500 against an echo server, and ISPDetector through a loopback HTTP proxy. Each
 * test changes JVM-wide state, such as the socket factory, proxy selector, system properties,
 * uncaught-exception handler and private tracker fields, and restores it in finally because that
 * state outlives the test. Conscrypt stays off unless a test turns it on for OkHttp.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.LoopbackTls
import com.belvetec.ang.TunnelProxy
import com.belvetec.ang.head
import com.belvetec.ang.module.FragmentationModule
import com.belvetec.ang.util.ISPDetector
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Protocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LeftoverNetTest {
    @Test fun remoteConfigTakesFirstJsonObjectThenFallsBackToStoredOne() {
        // config-a is not served and answers 404, and config-b answers an array, so the first JSON
        // object comes from config-c.
        val net = TunnelProxy(mapOf(
            "config-b.example/v2ray.json" to "[1]".toByteArray(),
            "config-c.example/v2ray.json" to """{"notice":"hi"}""".toByteArray(),
        ))
        net.use {
            // Each refresh runs with the test certificate trusted and direct connections sent to
            // the tunnel proxy.
            fun refresh() = LoopbackTls.routed(net) { runBlocking { RemoteConfigManager.refresh() } }
            assertEquals("hi", refresh()?.get("notice")?.asString)
            // Now every host answers 404, so the second refresh must fall back to the object
            // stored by the first.
            net.files = emptyMap()
            assertEquals("hi", refresh()?.get("notice")?.asString)
            // cachedText reads the same stored object without any request.
            assertEquals("hi", RemoteConfigManager.cachedText("notice"))
        }
    }

    @ConscryptMode(ConscryptMode.Mode.ON) // OkHttp keeps the platform (Conscrypt) it found first in the run
    @Test fun matomoSendsPendingAppStartAndEventsToEffectiveDomain() {
        val props = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
        val old = props.map { System.getProperty(it) }
        // Points the default trust store at the test PKCS12 so that OkHttp accepts MockWebServer's
        // certificate; the old values are kept in old.
        props.zip(listOf(LoopbackTls.storePath, LoopbackTls.PASS, "PKCS12")).forEach { (k, v) -> System.setProperty(k, v) }
        try {
            MockWebServer().use { server ->
                server.useHttps(LoopbackTls.context.socketFactory)
                server.protocols = listOf(Protocol.HTTP_1_1)
                // One empty response for each expected hit: app start, event, subscription event.
                repeat(3) { server.enqueue(MockResponse()) }
                server.start(InetAddress.getLoopbackAddress(), 0)
                MatomoTracker.init("1.0")
                MatomoTracker.trackAppStart()
                // The app start was tracked before any domain was set, so it only arrives once
                // this call is made.
                MatomoTracker.setEffectiveDomain("127.0.0.1:${server.port}")
                val start = server.takeRequest(10, TimeUnit.SECONDS)!!.url
                assertEquals("/matomo.php", start.encodedPath)
                assertEquals("v2NG v1.0-127.0.0.1:${server.port}", start.queryParameter("action_name"))
                // The hit carries the visitor id stored in settings.
                assertEquals(MmkvManager.decodeSettingsString("pref_matomo_visitor_id"), start.queryParameter("_id"))
                MatomoTracker.track("v2NG_设置 - 切换语言")
                val event = server.takeRequest(10, TimeUnit.SECONDS)!!.url
                assertEquals("v2NG_设置", event.queryParameter("e_c"))
                // Worked example: "v2NG_设置 - 切换语言" gives category "v2NG_设置" and action
                // "v2NG_设置_切换语言".
                assertEquals("v2NG_设置_切换语言", event.queryParameter("e_a"))
                // A subscription URL's token stays on the device: only its host is sent.
                MatomoTracker.track("Sub - Update", "https://panel.example/api/sub/TOKEN42?token=TOKEN42")
                val sub = server.takeRequest(10, TimeUnit.SECONDS)!!.url
                assertEquals("Sub_Update: panel.example", sub.queryParameter("e_a"))
                assertEquals("panel.example", sub.queryParameter("dimension2"))
            }
        } finally {
            // Properties that were unset before are cleared rather than set to null.
            props.zip(old).forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
            // MatomoTracker has no shutdown: put back what init and setEffectiveDomain set.
            listOf("initialized" to false, "effectiveHost" to null).forEach { (name, value) ->
                MatomoTracker::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
            }
        }
    }

    /** The module refuses loopback/private targets itself; 0.0.0.0 passes its filter and connects to this host. */
    @Test fun fragmentationProxyRelaysInFragmentsAndRefusesLoopbackTargets() {
        // Exceptions thrown on the module's own threads are collected here, since they would not
        // fail the test otherwise.
        val uncaught = CopyOnWriteArrayList<Throwable>()
        val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            relayAndFilter()
            // A taken port makes start() fail in its own catch; stopping leaves nothing uncaught either.
            takePort().use {
                // The 300 ms pause gives the failing start time to run before stop.
                FragmentationModule().apply { start(); Thread.sleep(300); stop() }
            }
            // Leaves late thread errors time to reach the collector before the handler is put
            // back.
            Thread.sleep(300)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(oldHandler)
        }
        // An exception in any thread fails the test.
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    /** Port 4500, once the stopped module's socket is closed (after its accept() returns). */
    private fun takePort(): ServerSocket {
        // Up to 50 tries, 100 ms apart, about 5 s in all.
        repeat(50) {
            runCatching { return ServerSocket(4500, 50, InetAddress.getLoopbackAddress()) }
            Thread.sleep(100)
        }
        error("port 4500 not released")
    }

    private fun relayAndFilter() {
        // With these settings each 12-byte write reaches the echo server as three 4-byte reads,
        // with 150 ms between pieces.
        MmkvManager.encodeSettings("pref_fragment_enabled", true)
        MmkvManager.encodeSettings("pref_fragment_packets", "1-10")
        MmkvManager.encodeSettings("pref_fragment_length", "3-3")
        MmkvManager.encodeSettings("pref_fragment_interval", "150-150")
        val echo = ServerSocket(0, 50, InetAddress.getLocalHost())
        val chunks = CopyOnWriteArrayList<Int>() // reads at the echo server
        thread(isDaemon = true) {
            echo.accept().use { s ->
                val b = ByteArray(256)
                // chunks records the size of each read, which shows how the data was cut.
                while (true) { val n = s.getInputStream().read(b); if (n < 0) break; chunks += n; s.getOutputStream().write(b, 0, n) }
            }
        }
        val module = FragmentationModule().apply { start() }
        fun connect(): Socket {
            repeat(50) {
                // Retries for about 5 s while the module starts listening.
                runCatching { return Socket("127.0.0.1", 4500).apply { soTimeout = 5000 } }
                Thread.sleep(100)
            }
            error("fragmentation proxy not listening")
        }
        try {
            connect().use { s ->
                s.getOutputStream().write("CONNECT 127.0.0.1:${echo.localPort} HTTP/1.1\r\n\r\n".toByteArray())
                // A loopback target is refused by closing without any reply, so the first read is
                // EOF.
                assertEquals(-1, s.getInputStream().read())
            }
            connect().use { s ->
                s.getOutputStream().write("CONNECT 0.0.0.0:${echo.localPort} HTTP/1.1\r\n\r\n".toByteArray())
                assertEquals("HTTP/1.1 200 Connection Established", head(s.getInputStream()).lines().first())
                // A 12-byte packet in 3 pieces: cut at 4 and 8, each piece after the first paused.
                val msg = "hello, world"
                repeat(3) {
                    val sent = System.nanoTime()
                    s.getOutputStream().write(msg.toByteArray())
                    val back = ByteArray(msg.length)
                    var got = 0
                    // The echo can arrive in pieces, so reads repeat until all 12 bytes are in;
                    // check fails on an early EOF.
                    while (got < back.size) got += s.getInputStream().read(back, got, back.size - got).also { check(it > 0) }
                    assertEquals(msg, String(back))
                    // Two pauses of 150 ms give at least 300 ms, or 300_000_000 ns, per round.
                    assertTrue(System.nanoTime() - sent >= 300_000_000)
                }
                // Three rounds of three 4-byte pieces give nine reads of 4.
                assertEquals(List(9) { 4 }, chunks)
                // A client that half-closes gets its EOF once the target is closed.
                s.shutdownOutput()
                assertEquals(-1, s.getInputStream().read())
            }
        } finally {
            // Stopping in finally frees port 4500 for takePort, and closing echo frees the target
            // port.
            module.stop()
            echo.close()
        }

        // Public addresses pass the filter, loopback and private ones don't.
        val handler = FragmentationModule.ConnectionHandler(Socket(), FragmentationModule.TrafficStats())
        // A handler over an unconnected Socket is enough to call its private filter through
        // reflection.
        val filtered = handler.javaClass.getDeclaredMethod("isFilteredIP", String::class.java).apply { isAccessible = true }
        assertEquals(
            listOf(false, false, false, true, true, true),
            listOf("110.1.2.3", "8.8.10.8", "172.217.16.142", "10.1.2.3", "172.16.0.1", "127.0.0.1").map { filtered.invoke(handler, it) },
        )
    }

    /** Detection through a loopback HTTP proxy: the plain-http ISP lookup answers, the https ones are refused. */
    @ConscryptMode(ConscryptMode.Mode.ON) // as for MatomoTracker: OkHttp keeps the platform it found first
    @Test fun eachIspDetectionGivesItsOwnResultToConcurrentCallers() {
        // The proxy answers every request with this name, which is changed between rounds.
        val answer = AtomicReference("MTN Irancell")
        val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { proxy.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    s.use {
                        head(it.getInputStream())
                        // The 300 ms delay keeps the first detection running when the second
                        // caller starts 100 ms later.
                        Thread.sleep(300)
                        val body = answer.get().toByteArray()
                        it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body)
                    }
                }
            }
        }
        // The port of a socket that is already closed, so https connections through it are
        // refused.
        val refused = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
        val props = mapOf(
            "http.proxyHost" to "127.0.0.1", "http.proxyPort" to "${proxy.localPort}",
            "https.proxyHost" to "127.0.0.1", "https.proxyPort" to "$refused",
        )
        val old = props.keys.associateWith { System.getProperty(it) }
        props.forEach { (k, v) -> System.setProperty(k, v) }
        fun detectTwice() = runBlocking {
            val first = async(Dispatchers.IO) { ISPDetector.detectISP(RuntimeEnvironment.getApplication()) }
            delay(100) // the second caller finds the first one detecting and waits for it
            listOf(first, async(Dispatchers.IO) { ISPDetector.detectISP(RuntimeEnvironment.getApplication()) }).awaitAll()
        }
        try {
            // Both callers get the Persian name mapped from the proxy's "MTN Irancell".
            assertEquals(listOf("ایرانسل", "ایرانسل"), detectTwice())
            answer.set("Mobin Net")
            // With a new answer, both callers must get the new mapping, so the first round's
            // result is not reused.
            assertEquals(listOf("مبین نت", "مبین نت"), detectTwice())
        } finally {
            old.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
            // Closing the proxy ends its accept loop.
            proxy.close()
        }
    }
}
