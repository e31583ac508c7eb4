/*
 * Serializable body whose only field, message, is nullable and defaults to null.
 */
package org.openapitools.client.models

import kotlinx.serialization.Serializable

@Serializable
data class GetPingDefaultResponse (
    val message: kotlin.String? = null
)
