/*
 * Holds an optional success flag read from the JSON "success" key.
 */
package com.weltavex.model

import com.squareup.moshi.Json

data class DeleteAccount200Response(
    @Json(name = "success") val success: Boolean? = null
)
