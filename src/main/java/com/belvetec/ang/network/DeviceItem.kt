/*
 * One device entry as Gson maps it from snake_case JSON keys; the name and both timestamps may be
 * null and stay unparsed strings.
 */
package com.belvetec.ang.network

import com.google.gson.annotations.SerializedName

data class DeviceItem(
    @SerializedName("device_id") val deviceId: String,
    val name: String?,
    @SerializedName("last_seen_at") val lastSeenAt: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("upload_bytes") val uploadBytes: Long = 0,
    @SerializedName("download_bytes") val downloadBytes: Long = 0
)
