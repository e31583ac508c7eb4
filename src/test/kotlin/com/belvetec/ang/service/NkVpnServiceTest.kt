/*
 * Drives NkVpnService through its static start and stop calls and through service messages, under
 * Robolectric. ShadowVpnServiceBuilder records the tunnel each establish call builds (`last`),
 * counts the calls (`establishCount`) and can refuse them (`refuse`). A receiver gathers the
 * integer `key` extra of every ACTION_ACTIVITY broadcast into `codes`, so each test asserts the
 * service's replies in order. Seen here: 31 after a tunnel comes up, 32 when none can be built, 11
 * or 12 in answer to message 1, and 41 after stop.
 */
package com.belvetec.ang.service

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.stub.ShadowVpnServiceBuilder
import com.belvetec.ang.util.MessageUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NkVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled on the main looper, so it is read only after `idle()` has delivered pending
     * broadcasts.
     */
    private val codes = mutableListOf<Int>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            codes += intent.getIntExtra("key", 0)
        }
    }

    @Before fun setUp() {
        // Points the health check at loopback for every service started in these tests.
        MmkvManager.encodeSettings("pref_health_check_host", "127.0.0.1")
        app.registerReceiver(receiver, IntentFilter(MessageUtil.ACTION_ACTIVITY), Context.RECEIVER_NOT_EXPORTED)
        // The shadow's fields are static and outlive a test in the same JVM, so each test starts
        // from no tunnel, zero attempts and no refusal.
        ShadowVpnServiceBuilder.last = null
        ShadowVpnServiceBuilder.establishCount = 0
        ShadowVpnServiceBuilder.refuse = false
    }

    @After fun tearDown() {
        ShadowVpnServiceBuilder.refuse = false
        // No running service is left for later tests' health checks.
        NkVpnService.stop(app)
        idle()
    }

    /**
     * Runs everything posted to the main looper, including broadcasts and the service's queued
     * work, before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the service the way NkVpnService.start() asks the system to. */
    private fun startService(config: String): NkVpnService {
        NkVpnService.start(app, config)
        // Robolectric records a started service without running it. The recorded intent is popped
        // here and fed to a built service: create, then startCommand with flags 0 and startId 1.
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(NkVpnService::class.java, intent).create().startCommand(0, 1).get()
        idle()
        return service
    }

    @Test fun tunnelFromConfigText_statusAndStop() {
        // The stray Address line before [Interface] must be ignored: the addresses asserted below
        // come only from the Interface section.
        val service = startService(
            """
            # test tunnel
            Address = 192.168.1.1/24
            [Interface]
            PrivateKey = abc=
            Address = 10.9.0.2/32, fd00::2/64
            DNS = 10.9.0.1
            MTU = 1280
            [Peer]
            PublicKey = xyz=
            Endpoint = 127.0.0.1:51820
            AllowedIPs = 0.0.0.0/0, ::/0
            """.trimIndent()
        )
        val tun = ShadowVpnServiceBuilder.last!!
        assertEquals("Nexa VPN", tun.session)
        assertEquals(1280, tun.mtu)
        assertEquals(listOf("10.9.0.2/32", "fd00::2/64"), tun.addresses)
        assertEquals(listOf("10.9.0.1"), tun.dnsServers)
        assertEquals(listOf("0.0.0.0/0", "::/0"), tun.routes)
        // With no per-app settings, only this app itself is kept out of the tunnel.
        assertEquals(listOf(app.packageName), tun.disallowedApps)
        // Exactly one broadcast so far: one successful start sends one 31.
        assertEquals(listOf(31), codes)

        val notification = shadowOf(service).lastForegroundNotification
        // The foreground notification has a single action and is marked ongoing.
        assertEquals("Отключить", notification.actions.single().title)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // Message 1 with a running tunnel is answered by 11. The refused case below answers 12.
        MessageUtil.sendMsg2Service(app, 1, "")
        idle()
        assertEquals(11, codes.last())

        NkVpnService.stop(app)
        idle()
        assertEquals(41, codes.last())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun defaultsWhenConfigOmitsKeys() {
        startService("[Interface]\nPrivateKey = k\n[Peer]\nEndpoint = 127.0.0.1:1")
        val tun = ShadowVpnServiceBuilder.last!!
        assertEquals(1420, tun.mtu)
        assertEquals(listOf("10.8.0.2/24"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0"), tun.routes)
    }

    @Test fun storageModeUsesSelectedProfile_andNoProfileAnswers32() {
        // An empty config falls back to the selected stored profile. With none selected it answers
        // 32 without a single establish call.
        startService("")
        assertEquals(listOf(32), codes)
        assertEquals(0, ShadowVpnServiceBuilder.establishCount)

        // The profile's localAddress becomes the tunnel address and its mtu the MTU. Routes keep
        // the IPv4 default.
        MmkvManager.encodeServerConfig(
            "p1",
            ProfileItem(server = "127.0.0.1", serverPort = "51820", secretKey = "k", localAddress = "10.7.0.5/32", mtu = 1300, publicKey = "pk"),
        )
        MmkvManager.setSelectServer("p1")
        startService("")
        val tun = ShadowVpnServiceBuilder.last!!
        assertEquals(listOf("10.7.0.5/32"), tun.addresses)
        assertEquals(1300, tun.mtu)
        assertEquals(listOf("0.0.0.0/0"), tun.routes)
        assertEquals(31, codes.last())
    }

    /**
     * With establish refused, the start answers 32 and message 1 answers 12. The loop then polls
     * real time for up to 5 s until a retry reports 31.
     */
    @Test fun refusedTunnelAnswers32_retriesAfterDelay_andRestartOn5() {
        ShadowVpnServiceBuilder.refuse = true
        val refusedAt = System.currentTimeMillis()
        startService("[Interface]\nAddress = 10.9.0.2/32")
        assertEquals(listOf(32), codes)
        MessageUtil.sendMsg2Service(app, 1, "")
        idle()
        assertEquals(12, codes.last())

        // The first retry comes one second later, and succeeds once the device allows it.
        ShadowVpnServiceBuilder.refuse = false
        while (codes.last() != 31 && System.currentTimeMillis() < refusedAt + 5000) {
            Thread.sleep(50)
            idle()
        }
        // The 900 ms floor allows for timer slack around the one-second retry.
        assertTrue(System.currentTimeMillis() - refusedAt >= 900)
        assertEquals(31, codes.last())

        val attempts = ShadowVpnServiceBuilder.establishCount
        // Message 5 rebuilds the tunnel with exactly one more establish call and reports 31 again.
        MessageUtil.sendMsg2Service(app, 5, "")
        idle()
        assertEquals(attempts + 1, ShadowVpnServiceBuilder.establishCount)
        assertEquals(31, codes.last())
    }

    @Test fun manualStartCancelsPendingRetry_andClosesOldTunnel() {
        ShadowVpnServiceBuilder.refuse = true
        NkVpnService.start(app, "[Interface]\nAddress = 10.9.0.2/32")
        // The built controller is kept so the same service instance can receive further start
        // commands.
        val service = Robolectric.buildService(NkVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idle()
        assertEquals(listOf(32), codes)

        // "Повторить" before the retry fires: the retry is dropped.
        ShadowVpnServiceBuilder.refuse = false
        // A second start command, as a manual retry, while the automatic retry is still pending.
        service.startCommand(0, 2)
        idle()
        val first = ShadowVpnServiceBuilder.last!!.descriptor!!
        // Waiting 1.5 s passes the one-second retry point. The count stays at 2, so the pending
        // retry was dropped.
        Thread.sleep(1500)
        idle()
        assertEquals(2, ShadowVpnServiceBuilder.establishCount)
        assertEquals(listOf(32, 31), codes)

        service.startCommand(0, 3)
        idle()
        assertEquals(3, ShadowVpnServiceBuilder.establishCount)
        // The third start closes the tunnel built by the second: its file descriptor is no longer
        // valid.
        assertFalse(first.fileDescriptor.valid())
    }
}
