/*
 * Body of a device-limit refusal, giving the error code, an optional message, and the allowed and
 * current device counts.
 */
package com.belvetec.ang.network

import com.google.gson.annotations.SerializedName

data class DeviceLimitError(
    val error: String,
    val message: String?,
    @SerializedName("max_devices") val maxDevices: Int,
    @SerializedName("active_devices") val activeDevices: Int
)
