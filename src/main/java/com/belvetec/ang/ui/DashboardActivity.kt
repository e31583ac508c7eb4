/*
 * Shows the dashboard for a logged-in user and otherwise sends them to the login screen before any
 * UI is built. It renders the Compose screen from the view model's uiState, with an optional saved
 * theme override. In the background it checks for an app update, and the update dialog drives a
 * download-then-install flow through several Compose state fields. VPN broadcasts go to the view
 * model only between onResume and onPause, and connecting first obtains VPN permission from the
 * system.
 */
package com.belvetec.ang.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NkAuthManager
import com.belvetec.ang.ui.compose.DashboardScreen
import com.belvetec.ang.ui.compose.NkVpnTheme
import com.belvetec.ang.ui.compose.UpdateDialog
import com.belvetec.ang.ui.compose.UpdateState
import com.belvetec.ang.ui.viewmodel.DashboardViewModel
import com.belvetec.ang.ui.viewmodel.VpnState
import com.belvetec.ang.update.UpdateManager
import com.belvetec.ang.update.VersionInfo
import com.belvetec.ang.util.MessageUtil
import java.io.File
import kotlinx.coroutines.launch

class DashboardActivity : AppCompatActivity() {

    private val viewModel: DashboardViewModel by viewModels()

    private val nkServerGuid = "nkvpn_primary_server"

    /**
     * Null means follow the system theme; the value is stored as a string, and
     * toBooleanStrictOrNull turns anything other than exactly "true" or "false" (missing, "1")
     * into null; as Compose state, changing it recomposes setContent.
     */
    private var darkThemeOverride: Boolean? by mutableStateOf(
        MmkvManager.decodeSettingsString("pref_ui_mode_night")?.toBooleanStrictOrNull()
    )

    // Update state
    private var pendingUpdate: VersionInfo? by mutableStateOf(null)
    /**
     * Chooses between install, ignore and start download in handleUpdateAction, and is passed to
     * UpdateDialog.
     */
    private var updateState: UpdateState by mutableStateOf(UpdateState.IDLE)
    private var updateProgress: Int by mutableIntStateOf(0)
    private var updateError: String? by mutableStateOf(null)
    /**
     * Kept so that tapping again in the DOWNLOADED state reinstalls the same file without
     * downloading it again.
     */
    private var downloadedApk: File? by mutableStateOf(null)

    /**
     * Lazy because contentResolver can only be used once the activity is attached; it is read on
     * first use by the receiver or startVpnWithPermission.
     */
    private val deviceId: String by lazy {
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is STARTED; a cancelled or denied result does nothing.
     */
    private val requestVpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            startVpnWithPermission()
        }
    }

    private val vpnReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing "key" extra reads as 0; the current JWT and device id go with every
            // message.
            val what = intent.getIntExtra("key", 0)
            val content = intent.getStringExtra("content")
            Log.d("NkVPN/Dashboard", "vpnReceiver key=$what content=$content")
            viewModel.onVpnMessage(
                what = what,
                content = content,
                jwt = NkAuthManager.getJwt(),
                deviceId = deviceId
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("NkVPN/Dashboard", "onCreate")

        // Returning early skips the update check, setContent and user loading, so none of them run
        // for a logged-out user.
        if (!NkAuthManager.isLoggedIn()) {
            goToLogin()
            return
        }

        // Check for app updates in background
        lifecycleScope.launch {
            // A null result ends the check silently; only a strictly newer versionCode shows the
            // dialog, e.g. remote 42 against installed 41, while 41 against 41 does not.
            val versionInfo = UpdateManager.checkUpdate(this@DashboardActivity) ?: return@launch
            val currentCode = UpdateManager.getCurrentVersionCode(this@DashboardActivity)
            if (versionInfo.versionCode > currentCode) {
                pendingUpdate = versionInfo
            }
        }

        setContent {
            val systemDark = isSystemInDarkTheme()
            // A saved override always wins; the system setting applies only while
            // darkThemeOverride is null.
            val isDark = darkThemeOverride ?: systemDark

            NkVpnTheme(darkTheme = isDark) {
                val state by viewModel.uiState.collectAsStateWithLifecycle()
                DashboardScreen(
                    state = state,
                    isDark = isDark,
                    onConnectClick = { handleConnectClick() },
                    onThemeToggle = { toggleTheme(isDark) },
                    onSplitTunnelClick = { openSplitTunnel() },
                    onDevicesClick = {
                        startActivity(Intent(this@DashboardActivity, DevicesActivity::class.java))
                    },
                    onLogout = { logout() }
                )

                // Update dialog overlay
                pendingUpdate?.let { version ->
                    UpdateDialog(
                        versionName = version.versionName,
                        isForce = version.forceUpdate,
                        state = updateState,
                        progress = updateProgress,
                        errorMsg = updateError,
                        onDownload = { handleUpdateAction(version) },
                        onDismiss = { pendingUpdate = null }
                    )
                }
            }
        }

        if (NkAuthManager.isTrial()) {
            val secondsLeft = NkAuthManager.trialSecondsLeft()
            // The trial config comes from the "trial_jwt" intent extra, falling back to the stored
            // JWT and then to an empty string.
            val config = intent.getStringExtra("trial_jwt") ?: NkAuthManager.getJwt() ?: ""
            viewModel.initTrialMode(this, config, secondsLeft)
        } else {
            NkAuthManager.getJwt()?.let { viewModel.loadUserInfo(it) }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d("NkVPN/Dashboard", "onResume")
        val filter = IntentFilter(MessageUtil.ACTION_ACTIVITY)
        // Registering before messaging the service means a reply broadcast arrives while the
        // receiver is already listening.
        ContextCompat.registerReceiver(this, vpnReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        viewModel.onVpnMessage(12, null)
        MessageUtil.sendMsg2Service(this, 1, "")
    }

    override fun onPause() {
        super.onPause()
        Log.d("NkVPN/Dashboard", "onPause")
        // Pairs with the registration in onResume, so VPN messages reach the view model only while
        // this screen is in the foreground.
        unregisterReceiver(vpnReceiver)
    }

    private fun handleConnectClick() {
        val state = viewModel.uiState.value
        // A tap while connected or still connecting stops the VPN instead of starting it.
        if (state.vpnState == VpnState.CONNECTED || state.vpnState == VpnState.CONNECTING) {
            Log.d("NkVPN/Dashboard", "handleConnectClick: stopping")
            viewModel.stopVpn(this)
            return
        }

        // A null intent means permission is already granted; otherwise the system dialog opens and
        // requestVpnPermission continues on RESULT_OK.
        val intent = VpnService.prepare(this)
        if (intent == null) {
            startVpnWithPermission()
        } else {
            requestVpnPermission.launch(intent)
        }
    }

    /** The connect action, for AutoConnectClickListener. */
    fun handleAutoConnect() = handleConnectClick()

    private fun startVpnWithPermission() {
        // Without a stored JWT the user is sent to login and no VPN start is attempted.
        val jwt = NkAuthManager.getJwt() ?: run { goToLogin(); return }
        viewModel.startVpn(this, jwt, deviceId, nkServerGuid)
    }

    private fun openSplitTunnel() {
        // Both flags are switched on before the per-app screen opens.
        MmkvManager.encodeSettings("pref_per_app_proxy", true)
        MmkvManager.encodeSettings("pref_bypass_apps", true)
        startActivity(Intent(this, PerAppProxyActivity::class.java))
    }

    private fun toggleTheme(currentDark: Boolean) {
        // Flips the theme currently shown, not the saved value: under a dark system theme with no
        // override, the first toggle saves "false".
        val newDark = !currentDark
        darkThemeOverride = newDark
        MmkvManager.encodeSettings("pref_ui_mode_night", newDark.toString())
    }

    private fun handleUpdateAction(version: VersionInfo) {
        // DOWNLOADING ignores repeated taps, DOWNLOADED installs the saved file, and any other
        // state (IDLE, ERROR) starts or retries the download.
        when (updateState) {
            UpdateState.DOWNLOADED -> {
                downloadedApk?.let { UpdateManager.installApk(this, it) }
            }
            UpdateState.DOWNLOADING -> { /* already downloading, do nothing */ }
            else -> startDownload(version)
        }
    }

    private fun startDownload(version: VersionInfo) {
        // Resets progress and error before launching, so a retry after ERROR starts from 0 with no
        // stale message.
        updateState = UpdateState.DOWNLOADING
        updateProgress = 0
        updateError = null

        lifecycleScope.launch {
            val file = UpdateManager.downloadApk(
                context = this@DashboardActivity,
                downloadUrl = version.downloadUrl,
                onProgress = { updateProgress = it }
            )
            // On success the file is saved and installed at once; a null file switches the dialog
            // to ERROR with the message below.
            if (file != null) {
                downloadedApk = file
                updateState = UpdateState.DOWNLOADED
                UpdateManager.installApk(this@DashboardActivity, file)
            } else {
                updateError = "Не удалось загрузить обновление"
                updateState = UpdateState.ERROR
            }
        }
    }

    private fun logout() {
        // The VPN is stopped while the auth data is still present, then credentials are cleared.
        viewModel.stopVpn(this)
        NkAuthManager.logout()
        goToLogin()
    }

    private fun goToLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        // finish removes the dashboard, so Back from login does not return here.
        finish()
    }

    /**
     * Process-wide mutable flags; this class declares them but neither reads nor writes them.
     */
    companion object {
        /** Set by ScreenStateReceiver when the screen turns off. */
        var screenWasLocked = false
        var isAppUnlocked = true
    }
}
