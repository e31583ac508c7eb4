/*
 * Pairs a configuration string with its location, both required JSON fields.
 */
package com.weltavex.model

import com.squareup.moshi.Json

data class VPNConfiguration(
    @Json(name = "config") val config: String,
    @Json(name = "location") val location: String
)
