/*
 * Serializable pair of deviceId and deviceName strings, both required with no defaults.
 */
package org.openapitools.client.models

import kotlinx.serialization.Serializable

@Serializable
data class Device (
    val deviceId: kotlin.String,
    val deviceName: kotlin.String
)
