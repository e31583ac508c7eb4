/*
 * The device list together with the maximum number of devices allowed.
 */
package com.belvetec.ang.network

import com.google.gson.annotations.SerializedName

data class DevicesResponse(
    val devices: List<DeviceItem>,
    @SerializedName("max_devices") val maxDevices: Int
)
