/*
 * Shows the signed-in user's list of devices on a Compose screen backed by DevicesViewModel.
 * onCreate reads the JWT, starts the load with it, and then renders DevicesScreen from the view
 * model's UI state. It passes this device's Android ID so the screen can mark it, plus callbacks
 * for deleting a device and for closing the screen.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.handler.NkAuthManager
import com.belvetec.ang.network.DeviceItem
import com.belvetec.ang.ui.compose.DevicesScreen
import com.belvetec.ang.ui.compose.NkVpnTheme
import com.belvetec.ang.ui.viewmodel.DevicesViewModel

class DevicesActivity : AppCompatActivity() {

    private val viewModel: DevicesViewModel by viewModels()

    private val currentDeviceId: String by lazy {
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("NkVPN/Devices", "onCreate")

        // Without a token nothing can be loaded, so the activity finishes, and the return skips
        // both the load and setContent.
        val jwt = NkAuthManager.getJwt() ?: run { finish(); return }

        viewModel.load(jwt)

        setContent {
            NkVpnTheme {
                val state by viewModel.uiState.collectAsStateWithLifecycle()
                // The lambda is remembered for this activity and token, so recompositions pass
                // DevicesScreen the same instance.
                val onDelete = remember(this@DevicesActivity, jwt) {
                    { device: DeviceItem -> viewModel.deleteDevice(jwt, device.deviceId) }
                }
                val onBack = remember(this) { { finish() } }
                DevicesScreen(
                    state = state,
                    currentDeviceId = currentDeviceId,
                    onDelete = onDelete,
                    onBack = onBack,
                )
            }
        }
    }
}
