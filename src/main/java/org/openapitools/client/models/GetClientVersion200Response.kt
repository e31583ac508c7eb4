/*
 * Serializable holder for an optional version string that defaults to null.
 */
package org.openapitools.client.models

import kotlinx.serialization.Serializable

@Serializable
data class GetClientVersion200Response (
    val version: kotlin.String? = null
)
