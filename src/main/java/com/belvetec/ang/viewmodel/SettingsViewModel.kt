package com.belvetec.ang.viewmodel

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.root.RootManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Work behind the settings screens: input checks, the root request and what the system offers. */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * True only while a root request is running.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** Whether the system has a VPN settings screen to open. */
    val systemVpnSettingsAvailable: StateFlow<Boolean> =
        MutableStateFlow(Intent(Settings.ACTION_VPN_SETTINGS).resolveActivity(application.packageManager) != null)

    /** A duration as the core reads it ("30s", "5m", "1h30m", "500ms"), trimmed; null when invalid. */
    fun validateObservatoryDuration(input: String): String? = input.trim().takeIf { DURATION.matches(it) }

    /** A positive sample count; null when invalid. */
    fun validateObservatorySampling(input: String): String? =
        input.trim().toIntOrNull()?.takeIf { it > 0 }?.toString()

    /** Asks for root off the main thread; [onGranted] runs only when it is given. */
    fun checkAndRequestRoot(onGranted: () -> Unit) {
        // Tied to the view model, so onGranted never runs after it is cleared.
        viewModelScope.launch {
            _isLoading.value = true
            val granted = try {
                // Runs on the IO dispatcher, off the main thread.
                withContext(Dispatchers.IO) { RootManager.requestRoot() }
            } finally {
                // Cleared even when the request throws or the coroutine is cancelled.
                _isLoading.value = false
            }
            // Back on viewModelScope's main dispatcher, so onGranted may touch the UI.
            if (granted) onGranted()
        }
    }

    private companion object {
        /**
         * One or more number-and-unit pairs with nothing between them. "1h30m" and "1.5s" match;
         * "1h 30m", "-5s" and a bare "30" do not.
         */
        val DURATION = Regex("""(\d+(\.\d+)?(ns|us|µs|ms|s|m|h))+""")
    }
}
