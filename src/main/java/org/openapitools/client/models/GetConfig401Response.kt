/*
 * Serializable body with one optional message string that is null unless supplied.
 */
package org.openapitools.client.models

import kotlinx.serialization.Serializable

@Serializable
data class GetConfig401Response (
    val message: kotlin.String? = null
)
