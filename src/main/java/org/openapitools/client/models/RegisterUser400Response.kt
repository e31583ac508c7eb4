/*
 * Serializable body with one optional message string that defaults to null.
 */
package org.openapitools.client.models

import kotlinx.serialization.Serializable

@Serializable
data class RegisterUser400Response (
    val message: kotlin.String? = null
)
