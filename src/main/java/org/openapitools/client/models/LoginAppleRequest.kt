/*
 * Serializable request body with an optional token string that defaults to null.
 */
package org.openapitools.client.models

import kotlinx.serialization.Serializable

@Serializable
data class LoginAppleRequest (
    val token: kotlin.String? = null
)
