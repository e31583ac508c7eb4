/*
 * Exposes methods that the P-Panel web page can call from JavaScript to drive the host activity:
 * connecting and disconnecting the VPN, clipboard and share, choosing servers, switching routing
 * mode, downloading geo files, probing latency and reading status. Every method answers with a
 * short status word, a number or JSON text, so the page never receives an exception object; most
 * wrap their work in runCatching and map failures to "error" or a sentinel. Server profiles come
 * from MmkvManager, while the VPN start time, the routing label and the import status live in one
 * private SharedPreferences file named by PREFS.
 */
package com.belvetec.ang.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface

import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.enums.RoutingType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.SpeedtestManager
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.Utils

import java.io.File

/**
 * JavaScript bridge (@JavascriptInterface) for the P-Panel web page.
 */
internal class PPanelBridge(private val activity: PPanelWebViewActivity) {

    // Accepts a subscription URL only when it has the same origin as the panel URL.
    @JavascriptInterface
    fun subscription(url: String?): String {
        // A null argument becomes an empty string, and the trimmed text, not the raw argument, is
        // what gets parsed and imported.
        val clean = url?.trim() ?: ""
        val uri = runCatching { Uri.parse(clean) }.getOrNull() ?: return "rejected"
        // The parsed URL is compared against a fixed reference URL, and a mismatch reported by
        // sameOrigin returns "rejected" before anything is imported.
        val configured = runCatching {
            Uri.parse("https://h5.panel.example/")
        }.getOrNull() ?: return "rejected"
        if (!PPanelWebViewActivity.sameOrigin(uri, configured)) return "rejected"
        activity.importPPanelSubscription(clean)
        return "accepted"
    }

    // ── P-Panel native bridge: VPN control / clipboard / share / state ──

    @JavascriptInterface
    fun connect(): String = activity.requestConnectFromPPanel()

    /**
     * Any exception from stopping the service is turned into "error" instead of reaching the page.
     */
    @JavascriptInterface
    fun disconnect(): String = runCatching {
        LauncherManager.stopService(activity)
        "ok"
    }.getOrElse { "error" }

    @JavascriptInterface
    fun copyText(text: String?): String = runCatching {
        // Null text copies an empty string, and a failed service lookup or cast yields "error".
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("yali", text ?: ""))
        "ok"
    }.getOrElse { "error" }

    @JavascriptInterface
    fun share(text: String?): String = runCatching {
        // Null text is shared as an empty string, and the chooser lets the user pick the target
        // app.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text ?: "")
        }
        activity.startActivity(Intent.createChooser(intent, "分享邀请"))
        "ok"
    }.getOrElse { "error" }

    // VPN actually UP = a network on this device carries the TRANSPORT_VPN transport.
    @JavascriptInterface
    fun vpnState(): String {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager
        // Any network carrying VPN transport counts, so a VPN run by another app also reports
        // true.
        val connected = cm != null && cm.allNetworks.any { net ->
            cm.getNetworkCapabilities(net)
                ?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN) == true
        }
        val sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Zero means no start time has been recorded; the stored value lets duration keep growing
        // across separate polls.
        var start = sp.getLong(KEY_VPN_START, 0L)
        var duration = 0L
        if (connected) {
            // The first poll that sees the VPN up stamps the current time, so duration runs from
            // that poll rather than from the real start. For example, a stamp at 10,000 ms and a
            // poll at 75,500 ms give 65,500 / 1000 = 65 seconds, with the fraction truncated.
            if (start == 0L) {
                start = System.currentTimeMillis()
                sp.edit().putLong(KEY_VPN_START, start).apply()
            }
            duration = (System.currentTimeMillis() - start) / 1000
        } else if (start != 0L) {
            sp.edit().remove(KEY_VPN_START).apply()
        }
        return org.json.JSONObject()
            .put("vpn", connected)
            .put("duration", duration)
            .toString()
    }

    @JavascriptInterface
    fun nodeList(): String {
        val arr = org.json.JSONArray()
        // An exception ends the loop but keeps the entries gathered so far. Guids whose config
        // can't be decoded are skipped, and a null remark falls back to the guid as the name.
        runCatching {
            for (guid in MmkvManager.decodeServerList(PREFS)) {
                val profile = MmkvManager.decodeServerConfig(guid) ?: continue
                arr.put(
                    org.json.JSONObject()
                        .put("guid", guid)
                        .put("name", profile.remarks ?: guid)
                )
            }
        }
        return arr.toString()
    }

    @JavascriptInterface
    fun currentServer(): String {
        val guid = MmkvManager.getSelectServer()
        // "{}" is returned both when nothing is selected and when the selected config can't be
        // decoded.
        if (guid.isNullOrBlank()) return "{}"
        val profile = MmkvManager.decodeServerConfig(guid) ?: return "{}"
        return org.json.JSONObject().put("guid", guid).put("name", profile.remarks ?: "").toString()
    }

    @JavascriptInterface
    fun selectServer(guid: String?): String {
        // The guid is not checked against the stored server list before it is saved.
        if (guid.isNullOrBlank()) return "invalid"
        return runCatching {
            MmkvManager.setSelectServer(guid)
            "ok"
        }.getOrElse { "error" }
    }

    // Switch split-tunnel vs global: reset the routing rulesets from the presets of
    // the chosen type (SettingsManager.resetRoutingRulesetsFromPresets) and remember
    // the chosen mode label.
    @JavascriptInterface
    fun setRoutingMode(mode: String?): String {
        // The mode is matched after trimming and lowercasing, so " Global " works; "split" maps to
        // RoutingType.WHITE.
        val routingType = when (mode?.trim()?.lowercase()) {
            "global" -> RoutingType.GLOBAL
            "split" -> RoutingType.WHITE
            else -> return "invalid"
        }
        // The stored label is always the canonical lowercase word, whatever casing the page sent.
        val label = if (routingType == RoutingType.GLOBAL) "global" else "split"
        return runCatching {
            SettingsManager.resetRoutingRulesetsFromPresets(activity, routingType)
            // The label is saved only after the reset succeeds, so a throwing reset leaves the
            // stored mode unchanged and returns "error".
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_ROUTE_MODE, label).apply()
            Log.i("T95Bridge", "routing mode set to $label")
            "ok"
        }.getOrElse { e ->
            Log.e("T95Bridge", "setRoutingMode failed", e)
            "error"
        }
    }

    @JavascriptInterface
    fun routingMode(): String {
        val sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // "split" is reported whenever no mode has been stored yet.
        return sp.getString(KEY_ROUTE_MODE, "split") ?: "split"
    }

    // Download the geo assets from the panel host's /geo path into V2Ray's asset dir.
    // Each file is written to a .tmp first and renamed only when the download succeeded.
    @JavascriptInterface
    fun syncGeoAssets(): String {
        val dir = File(Utils.userAssetPath(activity))
        // The method gives up with "error" when the asset directory is missing and can't be
        // created.
        if (!dir.exists() && !dir.mkdirs()) return "error"
        // Only the host of the reference URL is kept; the scheme is fixed to https and the path
        // becomes /geo.
        val host = Uri.parse("https://h5.panel.example/").host ?: return "error"
        val base = "https://$host/geo"
        val files = arrayOf("geoip.dat", "geosite.dat", "geoip-only-cn-private.dat")
        return runCatching {
            var ok = 0
            for (f in files) {
                val tmp = File(dir, "$f.tmp")
                val dst = File(dir, f)
                // A file counts only if the download reports success, the temp file is non-empty
                // and the rename works. A failed file is not renamed, so any earlier copy stays
                // under its name and a single failure gives "2/3".
                if (HttpUtil.downloadToFile(UrlContentRequest(url = "$base/$f", timeout = 60_000), tmp) &&
                    tmp.length() > 0 && tmp.renameTo(dst)
                ) ok++
            }
            Log.i("T95Bridge", "geo assets synced $ok/${files.size} from $base")
            "$ok/${files.size}"
        }.getOrElse { e ->
            Log.e("T95Bridge", "syncGeoAssets failed", e)
            "error"
        }
    }

    // Bare TCP-connect time to the node's server:port. -1 on failure.
    @JavascriptInterface
    fun ping(guid: String?): Long {
        // Returns -1 for a blank guid, a missing config, a null server or a port that isn't an
        // integer, such as "443a".
        if (guid.isNullOrBlank()) return -1L
        val profile = MmkvManager.decodeServerConfig(guid) ?: return -1L
        val host = profile.server ?: return -1L
        val port = profile.serverPort?.toIntOrNull() ?: return -1L
        // The value 1000 is passed as the probe timeout, and the result is returned as is.
        return SpeedtestManager.socketConnectTime(host, port, 1000)
    }

    @JavascriptInterface
    fun subscriptionStatus(): String {
        val sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Missing keys default to false, 0 and null; org.json drops a key put with null, so
        // "error" is absent when no import error is stored.
        return org.json.JSONObject()
            .put("ready", sp.getBoolean(KEY_CONFIG_READY, false))
            .put("profiles", sp.getInt(KEY_PROFILE_COUNT, 0))
            .put("subscriptions", sp.getInt(KEY_SUBSCRIPTION_COUNT, 0))
            .put("error", sp.getString(KEY_IMPORT_ERROR, null))
            .toString()
    }

    /**
     * Renaming any of these strings would orphan values already stored under the old name.
     */
    companion object {
        const val PREFS = "t95_ppanel"
        const val KEY_SUBSCRIPTION_URL = "subscription_url"
        const val KEY_CONFIG_READY = "config_ready"
        const val KEY_PROFILE_COUNT = "profile_count"
        const val KEY_SUBSCRIPTION_COUNT = "subscription_count"
        const val KEY_IMPORT_ERROR = "import_error"
        const val KEY_ROUTE_MODE = "route_mode"
        const val KEY_VPN_START = "vpn_start_ts"
    }

}
