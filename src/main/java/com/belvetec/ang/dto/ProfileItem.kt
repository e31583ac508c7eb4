package com.belvetec.ang.dto

import com.belvetec.ang.enums.EConfigType

/** A stored server profile; NkVpnService builds its WireGuard text from these fields. */
data class ProfileItem(
    val configType: EConfigType = EConfigType.WIREGUARD,
    var remarks: String? = null,
    var server: String? = null,
    var serverPort: String? = null,
    var secretKey: String? = null,
    var localAddress: String? = null,
    var mtu: Int? = null,
    var publicKey: String? = null,
    var preSharedKey: String? = null,
)
