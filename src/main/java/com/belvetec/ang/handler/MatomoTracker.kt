/*
 * Sends analytics hits as GET requests to a Matomo tracking endpoint, each carrying a persisted
 * random visitor id, the app version and a user agent built from device fields. init must run
 * first: it loads or creates the visitor id and sets the flag checked by trackAppStart, track and
 * send. trackAppStart holds the start hit until setEffectiveDomain supplies a host, so the hit
 * goes to that host and names it. Requests run on a background coroutine scope, and their failures
 * are dropped.
 */
package com.belvetec.ang.handler

import android.os.Build
import com.belvetec.ang.util.LogUtil
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.random.Random

object MatomoTracker {
    private const val SITE_ID = "81"
    private const val APP_MARKER = "v2NG"
    private const val FALLBACK_TRACKER_URL = "https://cdn.analytics.example/matomo.php"

    @Volatile
    private var visitorId: String = ""

    @Volatile
    private var appVersion: String = ""

    @Volatile
    private var effectiveHost: String? = null

    /**
     * Set when trackAppStart arrives before any host is known; setEffectiveDomain clears it and
     * sends. Both methods are synchronized, so the start hit is neither lost nor sent twice.
     */
    @Volatile
    private var appStartPending = false

    @Volatile
    private var initialized = false

    private val userAgent: String by lazy {
        "Dalvik/2.1.0 (Linux; U; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(5000, TimeUnit.MILLISECONDS)
            .readTimeout(5000, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * The SupervisorJob keeps the scope usable for later launches if one child fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun init(version: String) {
        try {
            appVersion = version
            var id = MmkvManager.decodeSettingsString("pref_matomo_visitor_id")
            // A stored id is reused so the same device keeps one visitor across restarts.
            if (id.isNullOrEmpty()) {
                id = generateVisitorId()
                MmkvManager.encodeSettings("pref_matomo_visitor_id", id)
            }
            visitorId = id
            initialized = true
        } catch (e: Exception) {
            LogUtil.e("com.belvetec.ang", "MatomoTracker.init failed", e)
        }
    }

    private fun generateVisitorId(): String {
        val chars = "0123456789abcdef"
        // Sixteen lowercase hex characters, the format Matomo expects for _id.
        return (1..16).map { chars[Random.nextInt(chars.length)] }.joinToString("")
    }

    @Synchronized
    fun trackAppStart() {
        if (!initialized) return
        if (effectiveHost != null) {
            sendAppStart()
        } else {
            appStartPending = true
        }
    }

    @Synchronized
    fun setEffectiveDomain(baseUrl: String) {
        // Falls back to java.net.URI parsing, then to the raw string
        val host = baseUrl.toHttpUrlOrNull()?.host
            ?: runCatching { URI(baseUrl).host }.getOrNull()
            ?: baseUrl
        effectiveHost = host
        if (appStartPending) {
            appStartPending = false
            sendAppStart()
        }
    }

    private fun sendAppStart() {
        // With version 1.9 and host a.b.com, action_name becomes "v2NG v1.9-a.b.com".
        val domainSuffix = effectiveHost?.let { "-$it" } ?: ""
        send(
            mapOf(
                "action_name" to "$APP_MARKER v$appVersion$domainSuffix",
                "url" to "app://v2rayng/$appVersion$domainSuffix"
            )
        )
    }

    fun track(name: String, subscriptionUrl: String? = null) {
        if (!initialized) return
        val dashIdx = name.indexOf(" - ")
        // "Server - Connect" gives category "Server" and action "Server_Connect", then ": host" if
        // a subscription host parsed.
        val category = if (dashIdx >= 0) name.substring(0, dashIdx) else name
        var action = name.replace(" - ", "_")
        // Only the host is sent: a subscription URL's path and query carry the user's access token.
        val subscriptionHost = subscriptionUrl?.toHttpUrlOrNull()?.host
        if (!subscriptionHost.isNullOrEmpty()) action += ": $subscriptionHost"
        send(
            buildMap {
                put("e_c", category)
                put("e_a", action)
                if (!subscriptionHost.isNullOrEmpty()) put("dimension2", subscriptionHost)
            }
        )
    }

    private fun send(params: Map<String, String>) {
        if (!initialized) return
        // Hits go to matomo.php on the effective host once one is set, else to the fixed fallback.
        val trackerUrl = effectiveHost?.let { "https://$it/matomo.php" } ?: FALLBACK_TRACKER_URL
        // An unparsable host, such as one containing spaces, silently drops the hit.
        val base = trackerUrl.toHttpUrlOrNull() ?: return
        val url = base.newBuilder().apply {
            addQueryParameter("idsite", SITE_ID)
            addQueryParameter("rec", "1")
            addQueryParameter("apiv", "1")
            // A fresh random value on each hit keeps caches from reusing an earlier request.
            addQueryParameter("rand", Random.nextInt(999999).toString())
            addQueryParameter("_id", visitorId)
            addQueryParameter("ua", userAgent)
            addQueryParameter("dimension1", "$APP_MARKER/$appVersion")

            params.forEach { (key, value) ->
                addQueryParameter(key, value)
            }
        }.build()

        scope.launch {
            try {
                LogUtil.d("com.belvetec.ang", "MatomoTracker: GET $url")
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", userAgent)
                    .get()
                    .build()
                // The response body is never read; close() releases the connection.
                client.newCall(request).execute().close()
            } catch (_: Exception) {
            }
        }
    }
}
