/*
 * Holds an email and password that Moshi maps to matching JSON keys.
 */
package com.weltavex.model

import com.squareup.moshi.Json

data class Credentials(
    @Json(name = "email") val email: String,
    @Json(name = "password") val password: String
)
