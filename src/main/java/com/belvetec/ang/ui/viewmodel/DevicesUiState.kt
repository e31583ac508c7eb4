/*
 * Models the devices screen as exactly one of three states: loading, a loaded device list with its
 * device limit, or an error message.
 */
package com.belvetec.ang.ui.viewmodel

import com.belvetec.ang.network.DeviceItem

sealed class DevicesUiState {
    object Loading : DevicesUiState()
    data class Success(val devices: List<DeviceItem>, val maxDevices: Int) : DevicesUiState()
    data class Error(val message: String) : DevicesUiState()
}
