/*
 * Hosts the panel's Compose web view and acts as its bridge for importing a subscription and
 * starting a connection. importPPanelSubscription fetches and imports the subscription on an IO
 * coroutine, then records the outcome in the "t95_ppanel" shared preferences.
 * requestConnectFromPPanel reads that outcome, so a connect only proceeds after a successful
 * import has selected a usable server. In VPN mode the system permission prompt may come first,
 * and onActivityResult resumes the connect. The start URL is limited to the panel's https origin
 * by sanitizeUrl.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.util.HttpUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PPanelWebViewActivity : BaseComponentActivity() {
    /**
     * Links the permission request in requestConnectFromPPanel to the check in onActivityResult;
     * both must use this same value.
     */
    private val vpnPermissionRequestCode = 9525

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SettingsManager.initAssets(this, assets)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // Remote WebView debugging is turned on only when the app is built as debuggable.
        WebView.setWebContentsDebuggingEnabled(
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )
    }

    fun importPPanelSubscription(url: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            // The same preferences file is read by requestConnectFromPPanel, so the keys written
            // here control whether a connect is allowed.
            val preferences = getSharedPreferences("t95_ppanel", MODE_PRIVATE)
            runCatching {
                val content = HttpUtil.getUrlContentWithUserAgent(
                    UrlContentRequest(url, 20_000)
                )
                // The pair's first value is the profile count and its second is the subscription
                // count, as logged and stored below.
                AngConfigManager.importBatchConfig(content, "t95_ppanel", false)
            }.onSuccess { result ->
                Log.i("T95Bridge", "subscription import succeeded profiles=${result.first} subscriptions=${result.second}")
                // The first server imported under this subscription becomes the selection; if none
                // was imported, nothing is selected and ready stays false.
                val selectedGuid = MmkvManager.decodeServerList("t95_ppanel").firstOrNull()
                if (selectedGuid != null) {
                    MmkvManager.setSelectServer(selectedGuid)
                }
                val selectedConfig = selectedGuid?.let { MmkvManager.decodeServerConfig(it) }
                // A custom config counts as ready even without a server field; a config with a
                // blank server and any other type is not ready.
                val ready = selectedConfig?.server?.isNotBlank() == true || selectedConfig?.configType == EConfigType.CUSTOM
                preferences.edit()
                    .putString("subscription_url", url)
                    .putInt("profile_count", result.first)
                    .putInt("subscription_count", result.second)
                    .putBoolean("config_ready", ready)
                    .remove("import_error")
                    .apply()
            }.onFailure { error ->
                Log.e("T95Bridge", "subscription import failed", error)
                // Clearing config_ready on failure stops an earlier successful import from still
                // allowing a connect.
                preferences.edit()
                    .putBoolean("config_ready", false)
                    .putString("import_error", error.message ?: error.javaClass.simpleName)
                    .apply()
            }
        }
    }

    fun connectFromPPanel() {
        LauncherManager.startService(this)
    }

    fun requestConnectFromPPanel(): String {
        // Both the stored flag and a non-blank current selection are required.
        val ready = getSharedPreferences("t95_ppanel", MODE_PRIVATE)
            .getBoolean("config_ready", false) && !MmkvManager.getSelectServer().isNullOrBlank()

        if (!ready) return "not_ready"

        // The caller gets "requested" at once; whether the connect succeeds is only logged, never
        // returned.
        runOnUiThread {
            runCatching {
                if (SettingsManager.isVpnMode()) {
                    // A null intent means VPN permission is already granted, so the service starts
                    // directly.
                    val intent = VpnService.prepare(this)
                    if (intent != null) {
                        startActivityForResult(intent, vpnPermissionRequestCode)
                    } else {
                        connectFromPPanel()
                    }
                } else {
                    connectFromPPanel()
                }
            }.onFailure { error ->
                Log.e("T95Bridge", "connect request failed", error)
            }
        }

        return "requested"
    }

    @Deprecated("Use Activity Result APIs when this activity grows other result flows")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the user denies permission, nothing further happens and no error is recorded.
        if (requestCode == vpnPermissionRequestCode && resultCode == RESULT_OK) {
            connectFromPPanel()
        }
    }

    @Composable
    override fun ScreenContent() {
        PPanelWebView(
            startUrl = sanitizeUrl(intent.getStringExtra(EXTRA_URL)),
            activity = this,
            modifier = Modifier.fillMaxSize(),
        )
    }

    companion object {
        const val EXTRA_URL = "ppanel_h5_url"

        fun affiliateUrl(): String {
            val base = "https://h5.panel.example/".toUri()
            return base.buildUpon()
                .appendPath("affiliate")
                .build()
                .toString()
        }

        // Falls back to the panel base URL unless the candidate shares its https origin.
        fun sanitizeUrl(raw: String?): String {
            val fallback = "https://h5.panel.example/"
            val configuredUri = runCatching { fallback.toUri() }.getOrNull()
            val candidateUri = runCatching { (raw ?: fallback).toUri() }.getOrNull()

            return if (configuredUri != null && candidateUri != null && sameOrigin(candidateUri, configuredUri)) {
                candidateUri.toString()
            } else {
                fallback
            }
        }

        fun sameOrigin(candidate: Uri, configured: Uri): Boolean {
            val candidatePort = if (candidate.port == -1) 443 else candidate.port
            val configuredPort = if (configured.port == -1) 443 else configured.port

            return candidate.scheme == "https" &&
                candidate.host == configured.host &&
                candidatePort == configuredPort
        }
    }
}
