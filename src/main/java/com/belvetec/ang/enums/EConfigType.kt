package com.belvetec.ang.enums

/** Kinds of server profile the app stores; WireGuard is the one NkVpnService runs. */
enum class EConfigType {
    WIREGUARD,
    /**
     * The type given to profiles imported from a WireGuard config text.
     */
    CUSTOM,
}
