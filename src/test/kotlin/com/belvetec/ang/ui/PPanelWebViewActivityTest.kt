/*
 * Tests the panel WebView screen and its JavaScript bridge PPanelBridge. The covered paths are:
 * URL checking against the panel origin, importing a subscription served by a MockWebServer,
 * listing and selecting nodes, ping, routing mode, VPN consent and starting NkVpnService, status
 * read from the system's VPN network, and the error answers. Imports finish on an IO coroutine, so
 * the import helper clears KEY_CONFIG_READY in the bridge's preferences and polls until the key
 * reappears. The imported profiles and the selection live in MmkvManager, and the bridge's answers
 * are checked against them.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.NkVpnService
import com.belvetec.ang.stub.ShadowVpnServiceBuilder
import com.belvetec.ang.ui.PPanelBridge.Companion.KEY_CONFIG_READY
import com.belvetec.ang.ui.PPanelBridge.Companion.PREFS
import com.belvetec.ang.ui.PPanelWebViewActivity.Companion.sanitizeUrl
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class PPanelWebViewActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The URL the activity falls back to for any address outside the panel origin.
     */
    private val base = "https://h5.panel.example/"
    /**
     * Runs the tasks queued on the main looper, such as the consent request and the service's
     * start and stop.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun prefs() = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Queues one response per pair, in order, so successive imports consume them one by one. Port
     * 0 on loopback takes any free port.
     */
    private fun serve(vararg bodies: Pair<Int, String>) = MockWebServer().apply {
        bodies.forEach { (code, body) -> enqueue(MockResponse(code, Headers.headersOf(), body)) }
        start(InetAddress.getLoopbackAddress(), 0)
    }

    /** Imports [url] as the panel page asks and waits for the outcome the IO coroutine stores. */
    private fun import(activity: PPanelWebViewActivity, url: String) {
        // Clears the key first so the loop waits for this import's outcome and not for an earlier
        // one. commit writes synchronously before the import starts.
        prefs().edit().remove(KEY_CONFIG_READY).commit()
        activity.importPPanelSubscription(url)
        val deadline = System.currentTimeMillis() + 10_000
        // Gives up after 10 s without failing; a stuck import then shows up in the assertions that
        // follow.
        while (!prefs().contains(KEY_CONFIG_READY) && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    /**
     * Searches the view tree depth first and returns the first WebView found, or null.
     */
    private fun View.webView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    // The screen is a WebView only, created on the main thread as on a device: its content is
    // composed in the headless scene of setContent (a ComposeUiTest composes on another thread).
    @Test fun panelScreen_importSelectPingRouteConnectStatusDisconnect() {
        MmkvManager.encodeSettings("pref_health_check_host", "127.0.0.1")
        // A listening socket gives Node 1 a reachable endpoint, so its ping returns a value of 0
        // or more. Node 2 points at port 1, where nothing listens.
        val node = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        val links = "wireguard://cHJpdg%3D%3D@127.0.0.1:${node.localPort}?publickey=pub%2B&address=10.7.0.5/32&mtu=1300#Node%201\n" +
            "wireguard://k2@127.0.0.1:1?publickey=p2&address=10.7.0.6/32#Node 2\n"
        // The subscription body is the two link lines, Base64-encoded.
        val server = serve(200 to Base64.getEncoder().encodeToString(links.toByteArray()))
        try {
            // A foreign start URL is replaced by base, as the next assertion checks.
            val intent = Intent(app, PPanelWebViewActivity::class.java).putExtra(PPanelWebViewActivity.EXTRA_URL, "https://evil.example/home")
            val activity = Robolectric.buildActivity(PPanelWebViewActivity::class.java, intent).setup().get()
            val web = activity.window.decorView.webView()!!
            assertEquals(base, shadowOf(web).lastLoadedUrl)
            val bridge = shadowOf(web).getJavascriptInterface(PPANEL_JS_INTERFACE) as PPanelBridge
            // Subscription URLs outside the panel origin are answered with "rejected" and not
            // fetched.
            assertEquals("rejected", bridge.subscription("https://evil.example/sub"))

            import(activity, server.url("/sub").toString())
            // Two links from one subscription give 2 profiles and 1 subscription.
            assertEquals("""{"ready":true,"profiles":2,"subscriptions":1}""", bridge.subscriptionStatus())
            val nodes = JSONArray(bridge.nodeList())
            val guids = (0 until nodes.length()).map { nodes.getJSONObject(it).getString("guid") }
            assertEquals(listOf("Node 1", "Node 2"), (0 until nodes.length()).map { nodes.getJSONObject(it).getString("name") })
            // After import, the first node is the selected server.
            assertEquals(guids[0], MmkvManager.getSelectServer())
            assertEquals("pub+", MmkvManager.decodeServerConfig(guids[0])!!.publicKey)
            assertEquals("ok", bridge.selectServer(guids[1]))
            assertEquals("Node 2", JSONObject(bridge.currentServer()).getString("name"))
            assertEquals("ok", bridge.selectServer(guids[0]))
            assertTrue(bridge.ping(guids[0]) >= 0)

            // The mode is trimmed and lower-cased, so " Global " is stored as "global". It leaves
            // a single routing ruleset.
            assertEquals("ok", bridge.setRoutingMode(" Global "))
            assertEquals("global", bridge.routingMode())
            assertEquals(1, MmkvManager.decodeRoutingRulesets().size)

            // Connect asks for VPN consent first; once granted the service starts on the selected profile
            assertEquals("requested", bridge.connect())
            // connect returned "requested" because VPN consent is still pending. Idling lets the
            // activity launch the consent request.
            idle()
            val consent = shadowOf(activity).nextStartedActivityForResult
            // Returning RESULT_OK for the consent request makes the activity start NkVpnService.
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
            val started = shadowOf(app).nextStartedService
            assertEquals(NkVpnService::class.java.name, started.component!!.className)
            // Robolectric only records started services, so the service is built and started here
            // with the recorded intent.
            val service = Robolectric.buildService(NkVpnService::class.java, started).create().startCommand(0, 1).get()
            idle()
            // The shadow builder keeps the last TUN setup: the address and MTU taken from Node 1's
            // link.
            val tun = ShadowVpnServiceBuilder.last!!
            assertEquals(listOf("10.7.0.5/32"), tun.addresses)
            assertEquals(1300, tun.mtu)

            // Status follows the system's VPN network
            val cm = app.getSystemService(ConnectivityManager::class.java)
            // Fakes a connected network, id 77, with the VPN transport. vpnState reports from this
            // network, not from the service.
            val vpn = ShadowNetwork.newInstance(77)
            shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
            shadowOf(cm).setNetworkCapabilities(vpn, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
            assertEquals(true, JSONObject(bridge.vpnState()).getBoolean("vpn"))

            assertEquals("ok", bridge.disconnect())
            idle()
            // disconnect makes the service stop itself.
            assertTrue(shadowOf(service).isStoppedBySelf)
            shadowOf(cm).removeNetwork(vpn)
            // Once the VPN network is gone, the state reads vpn false with duration 0.
            assertEquals("""{"vpn":false,"duration":0}""", bridge.vpnState())
        } finally {
            server.close()
            node.close()
        }
    }

    @Test fun sanitizeUrlKeepsOnlyThePanelHttpsOrigin() {
        // Only https on the panel host is kept, on the default port or an explicit 443.
        for (kept in listOf("https://h5.panel.example/a?b=1", "https://h5.panel.example:443/x")) assertEquals(kept, sanitizeUrl(kept))
        // null, plain http, port 8443, a subdomain and a string that is not a URL all fall back to
        // base.
        for (foreign in listOf(null, "http://h5.panel.example/a", "https://h5.panel.example:8443/", "https://sub.h5.panel.example/", "not a url")) {
            assertEquals(base, sanitizeUrl(foreign))
        }
    }

    @Test fun bridgeErrorAnswers_andImportOutcomes() {
        // Built without EXTRA_URL. The bridge is constructed directly to check its answers before
        // any import.
        val activity = Robolectric.buildActivity(PPanelWebViewActivity::class.java).setup().get()
        val bridge = PPanelBridge(activity)
        // Before any import: no current server gives "{}" and connect gives "not_ready". A null
        // URL is rejected, a blank guid and the unknown mode "auto" are invalid, the default mode
        // is "split", and pinging an unknown guid gives -1.
        assertEquals("{}", bridge.currentServer())
        assertEquals("not_ready", bridge.connect())
        assertEquals("rejected", bridge.subscription(null))
        assertEquals("invalid", bridge.selectServer(" "))
        assertEquals("invalid", bridge.setRoutingMode("auto"))
        assertEquals("split", bridge.routingMode())
        assertEquals(-1L, bridge.ping("missing"))

        // Three responses for the three imports below, in the order they run.
        val server = serve(
            200 to "[Interface]\nPrivateKey = a=\nAddress = 10.9.0.2/32\n[Peer]\nPublicKey = b=\n",
            200 to "wireguard://k@127.0.0.1:x?publickey=p\nwireguard://k@127.0.0.1:1?publickey=p",
            500 to "down",
        )
        try {
            // A config text without endpoint is one custom profile, ready to connect
            import(activity, server.url("/conf").toString())
            // A text with [Interface] and [Peer] sections and no Endpoint becomes one CUSTOM
            // profile; its public key comes from the Peer section.
            val custom = MmkvManager.decodeServerConfig(MmkvManager.getSelectServer()!!)!!
            assertEquals(EConfigType.CUSTOM, custom.configType)
            assertEquals("b=", custom.publicKey)
            assertEquals("""{"ready":true,"profiles":1,"subscriptions":1}""", bridge.subscriptionStatus())

            // A re-import replaces the group; a link without a numeric port is skipped
            import(activity, server.url("/links").toString())
            // The PREFS group holds a single guid. The earlier custom profile was replaced, and
            // the link with port "x" was dropped.
            val guid = MmkvManager.decodeServerList(PREFS).single()
            assertEquals(guid, MmkvManager.getSelectServer())
            // Port 1 has no listener, so the ping fails with -1.
            assertEquals(-1L, bridge.ping(guid)) // nothing listens on port 1

            // A failed fetch keeps the counts, reports the error and blocks connect
            import(activity, server.url("/down").toString())
            // After the HTTP 500, ready is false, the profile count stays at 1, the error text
            // begins "HTTP 500" and connect answers "not_ready".
            val status = JSONObject(bridge.subscriptionStatus())
            assertEquals(false, status.getBoolean("ready"))
            assertEquals(1, status.getInt("profiles"))
            assertTrue(status.getString("error").startsWith("HTTP 500"))
            assertEquals("not_ready", bridge.connect())
        } finally {
            server.close()
        }
    }
}
