/*
 * Serializable holder for an optional success flag that defaults to null.
 */
package org.openapitools.client.models

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccount200Response (
    val success: kotlin.Boolean? = null
)
