/*
 * Pairs a device's ID and name, both required, for JSON mapping.
 */
package com.weltavex.model

import com.squareup.moshi.Json

data class Device(
    @Json(name = "deviceId") val deviceId: String,
    @Json(name = "deviceName") val deviceName: String
)
