/*
 * Wraps an optional token under the "token" key for JSON serialization.
 */
package com.weltavex.model

import com.squareup.moshi.Json

data class LoginAppleRequest(
    @Json(name = "token") val token: String? = null
)
