/*
 * Shows the update settings screen and the dialog for a found update, all driven by state flows
 * from CheckUpdateViewModel. The screen collects five flows into Compose state and starts a check
 * as soon as it is first composed. It passes the collected values to UpdateResultDialog, which
 * only appears once the view model sets both the show flag and a result. In the dialog, a null
 * download progress means no download is running, a negative value means the size is unknown, and
 * any other value is drawn as a fraction. The confirm button asks for install permission before it
 * starts any download. The activity hosts the screen inside the app theme, and the back button
 * finishes it.
 */
package com.belvetec.ang.ui

import android.app.Application
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.belvetec.ang.R
import com.belvetec.ang.compose.AppTopBar
import com.belvetec.ang.compose.SettingsMenuItem
import com.belvetec.ang.compose.SettingsSwitchItem
import com.belvetec.ang.compose.VersionInfoBlock
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.ui.compose.NkVpnTheme
import com.belvetec.ang.ui.checkupdate.CheckUpdateViewModel

@Composable
fun CheckUpdateScreen(
    viewModel: CheckUpdateViewModel,
    onBackClick: () -> Unit
) {
    // Each flow is collected only while the lifecycle is at least STARTED, and every new value
    // recomposes the readers of that state.
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val autoCheckEnabled by viewModel.autoCheckEnabled.collectAsStateWithLifecycle()
    val showUpdateDialog by viewModel.showUpdateDialog.collectAsStateWithLifecycle()
    val updateResult by viewModel.updateResult.collectAsStateWithLifecycle()
    val downloadProgress by viewModel.downloadProgress.collectAsStateWithLifecycle()

    // The installed app's version name, with the core library version in brackets.
    val app = viewModel.getApplication<Application>()
    val versionText = "v${app.packageManager.getPackageInfo(app.packageName, 0).versionName} (${CoreNativeManager.getLibVersion()})"

    // Keyed on Unit, this runs once when the screen enters composition and not on recomposition.
    // An activity recreated by a configuration change builds a new composition, so the check runs
    // again on the same view model.
    LaunchedEffect(Unit) {
        viewModel.checkForUpdates()
    }

    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.update_check_for_update),
                onBackClick = onBackClick,
                isLoading = isLoading
            )
        },
        contentWindowInsets = ScaffoldDefaults.contentWindowInsets,
        content = { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // remember(viewModel) keeps one callback instance across recompositions, so the
                // item does not see a new lambda each time. The lambda is rebuilt only if the view
                // model instance changes.
                SettingsSwitchItem(
                    painter = painterResource(R.drawable.ic_source_code_24dp),
                    title = stringResource(R.string.update_auto_check),
                    checked = autoCheckEnabled,
                    onCheckedChange = remember(viewModel) { { viewModel.toggleAutoCheckEnabled(it) } }
                )

                // A manual check calls the same method as the automatic check on launch.
                SettingsMenuItem(
                    painter = painterResource(R.drawable.ic_check_update_24dp),
                    title = stringResource(R.string.update_check_for_update),
                    onClick = remember(viewModel) 
                    { 
                        { viewModel.checkForUpdates() } 
                    }
                )

                VersionInfoBlock(versionText)
            }
        }
    )

    // Sits outside the Scaffold, so the dialog overlays the whole screen and emits nothing while
    // it is hidden.
    UpdateResultDialog(
        showUpdateDialog = showUpdateDialog,
        updateResult = updateResult,
        downloadProgress = downloadProgress,
        viewModel = viewModel
    )
}

@Composable
fun UpdateResultDialog(
    showUpdateDialog: Boolean,
    updateResult: CheckUpdateResult?,
    downloadProgress: Float?,
    viewModel: CheckUpdateViewModel
) {
    // Both conditions must hold. If the show flag is true but no result has arrived yet, nothing
    // is drawn.
    if (!showUpdateDialog || updateResult == null) return

    val isForced = updateResult.isForced
    // Any non-null value counts as a running download, including the negative indeterminate
    // marker.
    val isDownloading = downloadProgress != null
    
    AlertDialog(
        onDismissRequest = remember(updateResult, isDownloading, viewModel) {
            {
                // This repeats the DialogProperties rule so that a dismiss request arriving by any
                // other route is ignored while forced or downloading. It is keyed on updateResult
                // and isDownloading so the captured flags stay current.
                if (!isForced && !isDownloading) {
                    viewModel.dismissUpdateDialog()
                }
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !isForced && !isDownloading,
            dismissOnClickOutside = !isForced && !isDownloading
        ),
        title = {
            Text(stringResource(R.string.update_new_version_found, updateResult.latestVersion ?: ""))
        },
        text = {
            Column {
                // A forced update shows a fixed message in place of the changelog. A missing
                // changelog shows as empty text.
                Text(if (isForced) stringResource(R.string.update_forced_message) else (updateResult.changelog ?: ""))
                
                // 进度信息平铺在文字同列
                if (isDownloading && downloadProgress != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The null check on the line above smart-casts downloadProgress to Float.
                        // A negative value, such as -1f, gives an indeterminate bar. A value of
                        // 0.4f fills 40% of the bar, read through the progress lambda when it is
                        // drawn.
                        if (downloadProgress < 0f) {
                            LinearProgressIndicator(
                                modifier = Modifier.fillMaxWidth()
                            )
                        } else {
                            LinearProgressIndicator(
                                progress = { downloadProgress },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = remember(viewModel) 
                {
                    {
                        // A click either requests permission or starts the download, never both.
                        // After the user grants permission, this click has not started anything,
                        // so downloadAndInstall still has to be reached by another tap.
                        if (!viewModel.canRequestInstallPackages()) {
                            viewModel.requestInstallPermission()
                        } else {
                            viewModel.downloadAndInstall()
                        }
                    }
                },
                enabled = !isDownloading
            ) {
                Text(stringResource(R.string.update_button_now))
            }
        },
        dismissButton = if (!isForced) {
            {
                // This button exists only when the update is not forced, and it is disabled while
                // downloading. A forced dialog therefore offers no way to close it here.
                TextButton(
                    onClick = remember(viewModel) { { viewModel.dismissUpdateDialog() } },
                    enabled = !isDownloading
                ) {
                    Text(stringResource(R.string.update_button_later))
                }
            }
        } else null,
        containerColor = MaterialTheme.colorScheme.surface
    )
}

/** Shows [CheckUpdateScreen]; started by explicit intent only. */
class CheckUpdateActivity : ComponentActivity() {
    /**
     * viewModels() scopes the view model to this activity, so its state and any running download
     * survive configuration changes. getApplication is used above, so it is created with the
     * Application by the default factory.
     */
    private val viewModel: CheckUpdateViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() closes the activity without changing any view model state.
        setContent { NkVpnTheme { CheckUpdateScreen(viewModel, onBackClick = { finish() }) } }
    }
}
