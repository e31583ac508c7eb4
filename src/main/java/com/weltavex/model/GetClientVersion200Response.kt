/*
 * Carries the client version string, which may be absent or null.
 */
package com.weltavex.model

import com.squareup.moshi.Json

data class GetClientVersion200Response(
    @Json(name = "version") val version: String? = null
)
