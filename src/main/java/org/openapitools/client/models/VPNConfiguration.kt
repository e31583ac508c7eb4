/*
 * Serializable pair of config and location strings, both required with no defaults.
 */
package org.openapitools.client.models

import kotlinx.serialization.Serializable

@Serializable
data class VPNConfiguration (
    val config: kotlin.String,
    val location: kotlin.String
)
