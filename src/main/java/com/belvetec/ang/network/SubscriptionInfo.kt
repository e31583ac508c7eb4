/*
 * Subscription status with an optional expiry time kept as a raw string.
 */
package com.belvetec.ang.network

import com.google.gson.annotations.SerializedName

data class SubscriptionInfo(
    val status: String,
    @SerializedName("expires_at") val expiresAt: String?
)
