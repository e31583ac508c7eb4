/*
 * Holds a user ID and token, both non-null, from JSON.
 */
package com.weltavex.model

import com.squareup.moshi.Json

data class LoginResponse(
    @Json(name = "userId") val userId: String,
    @Json(name = "token") val token: String
)
