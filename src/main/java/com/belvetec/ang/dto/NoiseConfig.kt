/*
 * One entry of ISPFragmentConfig.noises; since every field has a default, Kotlin emits a
 * no-argument constructor that Gson fills.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

data class NoiseConfig(
    @SerializedName("type")
    val type: String = "rand",
    
    @SerializedName("packet")
    val packet: String = "10-20",
    
    @SerializedName("delay")
    val delay: String = "10-16",
    
    @SerializedName("applyTo")
    val applyTo: String? = null
)
