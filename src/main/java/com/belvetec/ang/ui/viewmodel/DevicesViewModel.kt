/*
 * Holds the device list as a state flow. load sets Loading, fetches through NkApiClient and
 * publishes either Success with the devices and their limit, or an Error message. deleteDevice
 * asks the server to delete and, only on success, calls load again, so the list shown comes from a
 * fresh fetch.
 */
package com.belvetec.ang.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.network.NkApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The account's devices, loaded from the server; deleting one reloads the list. */
class DevicesViewModel : ViewModel() {

    private val _uiState = MutableStateFlow<DevicesUiState>(DevicesUiState.Loading)
    val uiState: StateFlow<DevicesUiState> = _uiState

    fun load(jwt: String) {
        // Set before the coroutine starts, so a reload shows Loading even while an older list is
        // on screen.
        _uiState.value = DevicesUiState.Loading
        viewModelScope.launch {
            _uiState.value = runCatching { NkApiClient.getDevices(jwt) }.fold(
                onSuccess = { DevicesUiState.Success(it.devices, it.maxDevices) },
                onFailure = { DevicesUiState.Error("Не удалось загрузить устройства") },
            )
        }
    }

    fun deleteDevice(jwt: String, deviceId: String) {
        viewModelScope.launch {
            // A failed delete replaces the list with Error instead of keeping it; calling load
            // with the same jwt brings the list back.
            runCatching { NkApiClient.deleteDevice(jwt, deviceId) }
                .onSuccess { load(jwt) }
                .onFailure { _uiState.value = DevicesUiState.Error("Не удалось удалить устройство") }
        }
    }
}
