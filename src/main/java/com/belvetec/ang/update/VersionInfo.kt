package com.belvetec.ang.update

import com.google.gson.annotations.SerializedName

/** The newest app version the server offers. */
data class VersionInfo(
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("version_name") val versionName: String,
    @SerializedName("force_update") val forceUpdate: Boolean,
    @SerializedName("download_url") val downloadUrl: String,
)
