/*
 * Runs the sign-in screen: it jumps straight to the dashboard when a session already exists,
 * otherwise it shows a Compose login form and checks for a newer app build in the background.
 * Compose state fields on the activity drive both the form and an update dialog, so writes from
 * coroutines redraw the UI. Token login and emergency login each call the API in lifecycleScope,
 * store the result through NkAuthManager, then leave with startActivity and finish. The update
 * path moves from download to install, and handleUpdateAction picks the next step from the current
 * state.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.handler.NkAuthManager
import com.belvetec.ang.network.NkApiClient
import com.belvetec.ang.ui.compose.LoginScreen
import com.belvetec.ang.ui.compose.NkVpnTheme
import com.belvetec.ang.ui.compose.UpdateDialog
import com.belvetec.ang.ui.compose.UpdateState
import com.belvetec.ang.update.UpdateManager
import com.belvetec.ang.update.VersionInfo
import java.io.File
import kotlinx.coroutines.launch

/**
 * Login screen with update checking support.
 *
 * Checks for new version when the activity is created.
 * If login succeeds, navigates to DashboardActivity.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * isLoading and error are read inside setContent, so setting them from the login coroutines
     * recomposes LoginScreen.
     */
    private var isLoading by mutableStateOf(false)
    private var error by mutableStateOf<String?>(null)

    // Update state
    private var pendingUpdate by mutableStateOf<VersionInfo?>(null)
    /**
     * These are written by startDownload and read by UpdateDialog and handleUpdateAction;
     * downloadedApk is set only when a download returns a file.
     */
    private var updateState by mutableStateOf(UpdateState.IDLE)
    private var updateProgress by mutableIntStateOf(0)
    private var updateError by mutableStateOf<String?>(null)
    private var downloadedApk by mutableStateOf<File?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The return stops setContent and the update check from running on an activity that is
        // already finishing.
        if (NkAuthManager.isLoggedIn()) {
            goToDashboard()
            return
        }

        // This is set before setContent, so the first frame already shows the message.
        if (intent.getBooleanExtra("session_expired", false)) {
            error = "Сессия истекла, введите новый код"
        }

        // Check for updates in background
        lifecycleScope.launch {
            val update = UpdateManager.checkUpdate(this@LoginActivity)
            if (update != null) {
                val currentCode = UpdateManager.getCurrentVersionCode(this@LoginActivity)
                // Only a strictly higher versionCode opens the dialog; a null result or an equal
                // or lower code leaves pendingUpdate null. For example, remote 12 against
                // installed 12 shows nothing.
                if (update.versionCode > currentCode) {
                    pendingUpdate = update
                }
            }
        }

        // Dismissing only clears pendingUpdate to hide the dialog; a running download coroutine is
        // not cancelled and the update state is kept.
        setContent {
            NkVpnTheme {
                LoginScreen(
                    onLogin = { token -> performLogin(token) },
                    onEmergencyLogin = { performEmergencyLogin() },
                    isLoading = isLoading,
                    error = error
                )

                // Update dialog overlay
                pendingUpdate?.let { info ->
                    UpdateDialog(
                        versionName = info.versionName,
                        isForce = info.forceUpdate,
                        state = updateState,
                        progress = updateProgress,
                        errorMsg = updateError,
                        onDownload = { handleUpdateAction(info) },
                        onDismiss = {
                            pendingUpdate = null
                        }
                    )
                }
            }
        }
    }

    private fun handleUpdateAction(info: VersionInfo) {
        // After a download, a tap reinstalls the saved APK without fetching it again. While
        // downloading, taps are ignored. From IDLE or ERROR, a tap starts or retries the download.
        when (updateState) {
            UpdateState.DOWNLOADED -> {
                // APK is ready, trigger install
                downloadedApk?.let { UpdateManager.installApk(this, it) }
            }
            UpdateState.DOWNLOADING -> {
                // Already downloading, do nothing
            }
            else -> {
                // Start download
                startDownload(info)
            }
        }
    }

    private fun startDownload(info: VersionInfo) {
        // The reset makes the dialog show 0 and no stale error, and it sends a second tap into the
        // DOWNLOADING branch.
        updateState = UpdateState.DOWNLOADING
        updateProgress = 0
        updateError = null

        lifecycleScope.launch {
            val apk = UpdateManager.downloadApk(
                context = this@LoginActivity,
                downloadUrl = info.downloadUrl,
                onProgress = { progress -> updateProgress = progress }
            )

            // A null file is treated as failure and moves the state to ERROR, so the next tap
            // retries.
            if (apk != null) {
                downloadedApk = apk
                updateState = UpdateState.DOWNLOADED
                // Auto-trigger install
                UpdateManager.installApk(this@LoginActivity, apk)
            } else {
                updateError = "Не удалось загрузить обновление"
                updateState = UpdateState.ERROR
            }
        }
    }

    private fun performLogin(token: String) {
        // An empty token is rejected without a network call; blanks are not trimmed, so a space
        // still reaches the server.
        if (token.isEmpty()) {
            error = "Введите токен"
            return
        }

        isLoading = true
        error = null

        lifecycleScope.launch {
            // Any exception from login lands in onFailure. isLoading is reset only there, because
            // success finishes the activity.
            runCatching {
                NkApiClient.login(token)
            }.onSuccess { loginResult ->
                NkAuthManager.saveAuth(loginResult.token, loginResult.user)
                goToDashboard()
            }.onFailure {
                isLoading = false
                error = "Неверный токен или ошибка сети"
            }
        }
    }

    private fun performEmergencyLogin() {
        isLoading = true
        error = null

        lifecycleScope.launch {
            runCatching {
                NkApiClient.emergencyInstant()
            }.onSuccess { result ->
                NkAuthManager.saveTrialAuth(result.token, result.durationMinutes)
                // Unlike goToDashboard, this passes the trial flag, minutes and token as extras.
                startActivity(Intent(this@LoginActivity, DashboardActivity::class.java).apply {
                    putExtra("trial", true)
                    putExtra("trial_minutes", result.durationMinutes)
                    putExtra("trial_jwt", result.token)
                })
                finish()
            }.onFailure { e ->
                isLoading = false
                error = e.message ?: "Недействительный код"
            }
        }
    }

    /**
     * Calling finish keeps Back on the dashboard from returning here.
     */
    private fun goToDashboard() {
        startActivity(Intent(this, DashboardActivity::class.java))
        finish()
    }
}
