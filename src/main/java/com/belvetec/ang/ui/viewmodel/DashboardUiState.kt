/*
 * Holds one immutable snapshot of what the dashboard shows: connection state, ping, user and
 * subscription details, traffic counters, speed history and trial countdown.
 */
package com.belvetec.ang.ui.viewmodel

/**
 * Every field has a default, so an empty constructor gives a disconnected screen that is still
 * loading.
 */
data class DashboardUiState(
    val vpnState: VpnState = VpnState.DISCONNECTED,
    val statusText: String = "Отключено",
    val pingMs: Int? = null,
    val userName: String = "Загрузка...",
    val userInitial: String = "?",
    val subscriptionText: String = "",
    val subscriptionActive: Boolean = false,
    val devicesText: String = "...",
    val uploadSpeed: Long = 0,
    val downloadSpeed: Long = 0,
    val uploadTotal: Long = 0,
    val downloadTotal: Long = 0,
    val speedHistory: List<Pair<Float, Float>> = emptyList(),
    val isTrial: Boolean = false,
    val trialSecondsLeft: Int = 0
)
