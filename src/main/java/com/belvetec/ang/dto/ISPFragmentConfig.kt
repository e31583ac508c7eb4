/*
 * Fragment settings for one map entry; length and interval are kept as range text such as "3-5",
 * not as numbers.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class ISPFragmentConfig(
    @SerializedName("length")
    val length: String = "3-5",
    
    @SerializedName("interval")
    val interval: String = "4-8",
    
    @SerializedName("packets")
    val packets: String = "tlshello",
    
    @SerializedName("noises")
    val noises: List<NoiseConfig>? = null
)
