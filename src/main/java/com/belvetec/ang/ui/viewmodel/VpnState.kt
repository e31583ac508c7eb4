package com.belvetec.ang.ui.viewmodel

/** Where the VPN connection stands, as the dashboard shows it. */
enum class VpnState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR,
}
