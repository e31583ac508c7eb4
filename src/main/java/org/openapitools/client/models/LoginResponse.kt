/*
 * Serializable pair of userId and token strings, both required with no defaults.
 */
package org.openapitools.client.models

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse (
    val userId: kotlin.String,
    val token: kotlin.String
)
