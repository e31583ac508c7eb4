/*
 * User name and subscription, both nullable; NkAuthManager stores this object as JSON.
 */
package com.belvetec.ang.network

data class UserInfo(
    val name: String?,
    val subscription: SubscriptionInfo?
)
