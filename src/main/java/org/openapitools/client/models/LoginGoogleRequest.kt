/*
 * Serializable request body with a nullable token that defaults to null.
 */
package org.openapitools.client.models

import kotlinx.serialization.Serializable

@Serializable
data class LoginGoogleRequest (
    val token: kotlin.String? = null
)
