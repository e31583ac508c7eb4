/*
 * A token plus a trial flag and a duration in minutes, matching what saveTrialAuth takes.
 */
package com.belvetec.ang.network

import com.google.gson.annotations.SerializedName

data class EmergencyLoginResult(
    val token: String,
    val trial: Boolean,
    @SerializedName("duration_minutes") val durationMinutes: Int
)
