package com.belvetec.ang.handler

/** Reads derived from the settings the settings screens write. */
object SettingsManager {
    private const val DEFAULT_SOCKS_PORT = 10808

    /** "VPN" is the default of pref_mode; any other value is proxy-only mode. */
    fun isVpnMode(): Boolean = MmkvManager.decodeSettingsString("pref_mode", "VPN") == "VPN"

    /** The local HTTP proxy listens on the port after the SOCKS port. */
    fun getHttpPort(): Int =
        (MmkvManager.decodeSettingsString("pref_socks_port")?.toIntOrNull() ?: DEFAULT_SOCKS_PORT) + 1
}
