package com.belvetec.ang.handler

import com.belvetec.ang.LoopbackTls
import com.belvetec.ang.TunnelProxy
import com.belvetec.ang.head
import com.belvetec.ang.module.FragmentationModule
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Protocol
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LeftoverNetTest {
    @Test fun remoteConfigTakesFirstJsonObjectThenFallsBackToStoredOne() {
        val net = TunnelProxy(mapOf(
            "config-b.example/v2ray.json" to "[1]".toByteArray(),
            "config-c.example/v2ray.json" to """{"notice":"hi"}""".toByteArray(),
        ))
        net.use {
            fun refresh() = LoopbackTls.routed(net) { runBlocking { RemoteConfigManager.refresh() } }
            assertEquals("hi", refresh()?.get("notice")?.asString)
            net.files = emptyMap()
            assertEquals("hi", refresh()?.get("notice")?.asString)
            assertEquals("hi", RemoteConfigManager.cachedText("notice"))
        }
    }

    @ConscryptMode(ConscryptMode.Mode.ON) // OkHttp keeps the platform (Conscrypt) it found first in the run
    @Test fun matomoSendsPendingAppStartAndEventsToEffectiveDomain() {
        val props = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
        val old = props.map { System.getProperty(it) }
        props.zip(listOf(LoopbackTls.storePath, LoopbackTls.PASS, "PKCS12")).forEach { (k, v) -> System.setProperty(k, v) }
        try {
            MockWebServer().use { server ->
                server.useHttps(LoopbackTls.context.socketFactory)
                server.protocols = listOf(Protocol.HTTP_1_1)
                repeat(2) { server.enqueue(MockResponse()) }
                server.start(InetAddress.getLoopbackAddress(), 0)
                MatomoTracker.init("1.0")
                MatomoTracker.trackAppStart()
                MatomoTracker.setEffectiveDomain("127.0.0.1:${server.port}")
                val start = server.takeRequest(10, TimeUnit.SECONDS)!!.url
                assertEquals("/matomo.php", start.encodedPath)
                assertEquals("v2NG v1.0-127.0.0.1:${server.port}", start.queryParameter("action_name"))
                assertEquals(MmkvManager.decodeSettingsString("pref_matomo_visitor_id"), start.queryParameter("_id"))
                MatomoTracker.track("v2NG_设置 - 切换语言")
                val event = server.takeRequest(10, TimeUnit.SECONDS)!!.url
                assertEquals("v2NG_设置", event.queryParameter("e_c"))
                assertEquals("v2NG_设置_切换语言", event.queryParameter("e_a"))
            }
        } finally {
            props.zip(old).forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        }
    }

    /** The module refuses loopback/private targets itself; 0.0.0.0 passes its filter and connects to this host. */
    @Test fun fragmentationProxyRelaysInFragmentsAndRefusesLoopbackTargets() {
        MmkvManager.encodeSettings("pref_fragment_enabled", true)
        MmkvManager.encodeSettings("pref_fragment_packets", "1-10")
        MmkvManager.encodeSettings("pref_fragment_length", "3-3")
        MmkvManager.encodeSettings("pref_fragment_interval", "200-200")
        val echo = ServerSocket(0, 50, InetAddress.getLocalHost())
        val chunks = java.util.concurrent.CopyOnWriteArrayList<Int>() // reads at the echo server
        thread(isDaemon = true) {
            echo.accept().use { s ->
                val b = ByteArray(256)
                while (true) { val n = s.getInputStream().read(b); if (n < 0) break; chunks += n; s.getOutputStream().write(b, 0, n) }
            }
        }
        val module = FragmentationModule().apply { start() }
        fun connect(): Socket {
            repeat(50) {
                runCatching { return Socket("127.0.0.1", 4500).apply { soTimeout = 5000 } }
                Thread.sleep(100)
            }
            error("fragmentation proxy not listening")
        }
        try {
            connect().use { s ->
                s.getOutputStream().write("CONNECT 127.0.0.1:${echo.localPort} HTTP/1.1\r\n\r\n".toByteArray())
                assertEquals(-1, s.getInputStream().read())
            }
            connect().use { s ->
                s.getOutputStream().write("CONNECT 0.0.0.0:${echo.localPort} HTTP/1.1\r\n\r\n".toByteArray())
                assertEquals("HTTP/1.1 200 Connection Established", head(s.getInputStream()).lines().first())
                // Each packet is cut at random points and paused only between cuts, so one packet
                // may arrive whole; ten packets in a row arrive in more than ten reads.
                val msg = "hello through fragments"
                repeat(10) {
                    s.getOutputStream().write(msg.toByteArray())
                    val back = ByteArray(msg.length)
                    var got = 0
                    while (got < back.size) got += s.getInputStream().read(back, got, back.size - got).also { check(it > 0) }
                    assertEquals(msg, String(back))
                }
                assertEquals(true, chunks.size > 10)
            }
        } finally {
            module.stop()
            echo.close()
        }
    }
}
