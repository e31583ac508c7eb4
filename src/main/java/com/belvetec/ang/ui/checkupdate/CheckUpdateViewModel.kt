/*
 * Drives the app-update screen by checking for a newer release, exposing the result and dialog
 * visibility as StateFlows, and downloading and installing the APK on request. Both check methods
 * fill updateResult and open the dialog when an update exists. downloadAndInstall reads the URL
 * from that result, so it does nothing until a check has found an update. Download progress also
 * serves as a busy flag.
 */
package com.belvetec.ang.ui.checkupdate

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.handler.MatomoTracker
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.UpdateCheckerManager
import com.belvetec.ang.ui.base.BaseViewModel
import com.belvetec.ang.util.ApkInstaller
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CheckUpdateViewModel(application: Application) : BaseViewModel(application) {

    /**
     * The initial value comes from stored settings and defaults to true when the key was never
     * written. toggleAutoCheckEnabled keeps this flow and the store in step.
     */
    private val _autoCheckEnabled = MutableStateFlow(MmkvManager.decodeSettingsBool("pref_auto_check_update", true))
    val autoCheckEnabled: StateFlow<Boolean> = _autoCheckEnabled.asStateFlow()
    private val _updateResult = MutableStateFlow<CheckUpdateResult?>(null)
    val updateResult: StateFlow<CheckUpdateResult?> = _updateResult.asStateFlow()
    private val _showUpdateDialog = MutableStateFlow(false)
    val showUpdateDialog: StateFlow<Boolean> = _showUpdateDialog.asStateFlow()
    /**
     * Null means no download is running. During a download it holds the value passed to the
     * progress callback, or -1f when the downloader reports null.
     */
    private val _downloadProgress = MutableStateFlow<Float?>(null)
    val downloadProgress: StateFlow<Float?> = _downloadProgress.asStateFlow()

    fun toggleAutoCheckEnabled(enabled: Boolean) {
        MatomoTracker.track(
            if (enabled) "v2NG_更新 - 开启自动检查"
            else "v2NG_更新 - 关闭自动检查"
        )
        // The in-memory flow is updated before the setting is persisted, so a silent check in this
        // instance sees the new choice at once.
        _autoCheckEnabled.value = enabled
        MmkvManager.encodeSettings("pref_auto_check_update", enabled)
    }

    fun checkForUpdates() {
        launchLoading {

            toast(R.string.update_checking_for_update)

            val result = UpdateCheckerManager.checkForUpdate()
            // Only a result with hasUpdate opens the dialog. Otherwise a non-null error is
            // reported as a failure rather than as already being on the latest version.
            if (result.hasUpdate) {
                MatomoTracker.track(if (result.isForced) ("v2NG_更新 - 强制更新弹出-" + result.latestVersion) else ("v2NG_更新 - 提醒更新弹出-" + result.latestVersion))
                _updateResult.value = result
                _showUpdateDialog.value = true
            } else {
                if(result.error!=null)
                {
                    LogUtil.e("com.belvetec.ang", "Failed to check for updates: ${result.error}")
                    toastError(R.string.toast_failure)
                } else {
                    toastSuccess(R.string.update_already_latest_version)
                }
            }
        }
    }

    fun checkForUpdatesSilently() {
        // Reads the in-memory flag, so it follows toggles made earlier in this session. Unlike
        // checkForUpdates, it shows no toast and ignores errors and no-update results.
        if (!_autoCheckEnabled.value) return

        viewModelScope.launch {
            val result = UpdateCheckerManager.checkForUpdate()
            if (result.hasUpdate) {
                MatomoTracker.track(if (result.isForced) ("v2NG_更新 - 强制更新弹出-" + result.latestVersion) else ("v2NG_更新 - 提醒更新弹出-" + result.latestVersion))
                _updateResult.value = result
                _showUpdateDialog.value = true
            }
        }
    }

    fun dismissUpdateDialog() {
        // A forced update leaves showUpdateDialog true, so that dialog cannot be dismissed. With
        // no result, the expression is false and the dialog closes.
        if (_updateResult.value?.isForced == true) {
            // 强制更新不允许关闭
            return
        } else {
            MatomoTracker.track("v2NG_更新 - 关闭弹窗")
            _showUpdateDialog.value = false
        }
    }

    fun canRequestInstallPackages(): Boolean = ApkInstaller.canRequestInstallPackages(app)

    fun requestInstallPermission() {
        ApkInstaller.requestInstallPermission(app)
    }

    fun downloadAndInstall() {
        // Returns silently when no check has produced a result carrying a download URL.
        val downloadUrl = _updateResult.value?.downloadUrl ?: return
        // Non-null progress means a download is already under way, so a repeated request is
        // ignored.
        if (_downloadProgress.value != null) {
            return
        }

        MatomoTracker.track("v2NG_更新 - 确认下载-" + _updateResult.value?.latestVersion)
        viewModelScope.launch {
            // Set first so the busy guard and the UI treat the download as started before any IO
            // happens.
            _downloadProgress.value = 0f
            try {
                val targetFile = withContext(Dispatchers.IO) {
                    val updateDir = java.io.File(app.cacheDir, "update")
                    updateDir.mkdirs()
                    // The file name is fixed inside the cache's update folder, so each download
                    // reuses the same path.
                    val targetFile = java.io.File(updateDir, "v2rayng_update.apk")

                    val ok = HttpUtil.downloadToFileWithProgress(
                        url = downloadUrl,
                        outFile = targetFile,
                        timeoutMs = 60000,
                        onProgress = { progress: Float? ->
                            _downloadProgress.value = progress ?: -1f
                        }
                    )

                    // Null tells the branch below that the download failed.
                    if (!ok) null else targetFile
                }

                if (targetFile == null) {
                    toastError(R.string.update_download_failed)
                    return@launch
                }

                // Without install permission the file stays in the cache and the user is sent to
                // grant the permission; installation is not retried here.
                if (canRequestInstallPackages()) {
                    ApkInstaller.installApk(app, targetFile)
                } else {
                    toast(R.string.update_install_permission_required)
                    requestInstallPermission()
                }
            } catch (e: Exception) {
                LogUtil.e("com.belvetec.ang", "downloadAndInstall failed", e)
                toastError(R.string.update_download_failed)
            } finally {
                // Runs after success, failure and the early return alike, clearing the busy flag
                // so a later download can start.
                _downloadProgress.value = null
            }
        }
    }
}
