/*
 * Gson-mapped root settings: a version number plus ISPFragmentConfig entries keyed by string,
 * empty by default.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class FragmentConfig(
    @SerializedName("version")
    val version: Int = 1,
    
    @SerializedName("isp")
    val isp: Map<String, ISPFragmentConfig> = emptyMap()
)
