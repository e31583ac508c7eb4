/*
 * A protocol name paired with its configuration text, both kept as plain strings.
 */
package com.belvetec.ang.network

data class VpnConfigResponse(
    val protocol: String,
    val config: String
)
