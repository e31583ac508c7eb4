package com.belvetec.ang.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Small getter and setter functions that read and write the settings screen's state values.
private fun getIsLoading(isLoading: State<Boolean>): Boolean = isLoading.value

/**
 * Takes a read-only State rather than MutableState, so there is no matching setter and this screen
 * can only observe this flag.
 */
private fun getSystemVpnSettingsAvailable(systemVpnSettingsAvailable: State<Boolean>): Boolean =
    systemVpnSettingsAvailable.value

/**
 * Each section of the screen has its own expanded flag, so opening or closing one section leaves
 * the others unchanged.
 */
private fun getUiSettingsExpanded(uiSettingsExpanded: MutableState<Boolean>): Boolean =
    uiSettingsExpanded.value

private fun setUiSettingsExpanded(
    uiSettingsExpanded: MutableState<Boolean>,
    value: Boolean
) {
    // Writing MutableState.value notifies Compose, so every composable that read this state is
    // recomposed with the new value.
    uiSettingsExpanded.value = value
}

private fun getVpnSettingsExpanded(vpnSettingsExpanded: MutableState<Boolean>): Boolean =
    vpnSettingsExpanded.value

private fun setVpnSettingsExpanded(
    vpnSettingsExpanded: MutableState<Boolean>,
    value: Boolean
) {
    vpnSettingsExpanded.value = value
}

private fun getCoreSettingsExpanded(coreSettingsExpanded: MutableState<Boolean>): Boolean =
    coreSettingsExpanded.value

private fun setCoreSettingsExpanded(
    coreSettingsExpanded: MutableState<Boolean>,
    value: Boolean
) {
    coreSettingsExpanded.value = value
}

private fun getMuxSettingsExpanded(muxSettingsExpanded: MutableState<Boolean>): Boolean =
    muxSettingsExpanded.value

private fun setMuxSettingsExpanded(
    muxSettingsExpanded: MutableState<Boolean>,
    value: Boolean
) {
    muxSettingsExpanded.value = value
}

private fun getFragmentSettingsExpanded(fragmentSettingsExpanded: MutableState<Boolean>): Boolean =
    fragmentSettingsExpanded.value

private fun setFragmentSettingsExpanded(
    fragmentSettingsExpanded: MutableState<Boolean>,
    value: Boolean
) {
    fragmentSettingsExpanded.value = value
}

private fun getObservatorySettingsExpanded(observatorySettingsExpanded: MutableState<Boolean>): Boolean =
    observatorySettingsExpanded.value

private fun setObservatorySettingsExpanded(
    observatorySettingsExpanded: MutableState<Boolean>,
    value: Boolean
) {
    observatorySettingsExpanded.value = value
}

private fun getAdvancedSettingsExpanded(advancedSettingsExpanded: MutableState<Boolean>): Boolean =
    advancedSettingsExpanded.value

private fun setAdvancedSettingsExpanded(
    advancedSettingsExpanded: MutableState<Boolean>,
    value: Boolean
) {
    advancedSettingsExpanded.value = value
}

private fun getModeSettingsExpanded(modeSettingsExpanded: MutableState<Boolean>): Boolean =
    modeSettingsExpanded.value

private fun setModeSettingsExpanded(
    modeSettingsExpanded: MutableState<Boolean>,
    value: Boolean
) {
    modeSettingsExpanded.value = value
}

/**
 * Boolean options are stored exactly as passed, with no check against other options.
 */
private fun getLocalDns(localDns: MutableState<Boolean>): Boolean = localDns.value

private fun setLocalDns(localDns: MutableState<Boolean>, value: Boolean) {
    localDns.value = value
}

private fun getFakeDns(fakeDns: MutableState<Boolean>): Boolean = fakeDns.value

private fun setFakeDns(fakeDns: MutableState<Boolean>, value: Boolean) {
    fakeDns.value = value
}

private fun getAppendHttpProxy(appendHttpProxy: MutableState<Boolean>): Boolean = appendHttpProxy.value

private fun setAppendHttpProxy(appendHttpProxy: MutableState<Boolean>, value: Boolean) {
    appendHttpProxy.value = value
}

/**
 * Text fields are kept as raw String state, so an empty value or partial input typed by the user
 * is stored unchanged.
 */
private fun getVpnDns(vpnDns: MutableState<String>): String = vpnDns.value

/**
 * No trimming or format check happens here, so any cleanup of the DNS text must happen before or
 * after this call.
 */
private fun setVpnDns(vpnDns: MutableState<String>, value: String) {
    vpnDns.value = value
}

private fun getVpnBypassLan(vpnBypassLan: MutableState<String>): String = vpnBypassLan.value

private fun setVpnBypassLan(vpnBypassLan: MutableState<String>, value: String) {
    vpnBypassLan.value = value
}

private fun getVpnInterfaceAddress(vpnInterfaceAddress: MutableState<String>): String = vpnInterfaceAddress.value

private fun setVpnInterfaceAddress(vpnInterfaceAddress: MutableState<String>, value: String) {
    vpnInterfaceAddress.value = value
}

/**
 * The MTU is held as text and never parsed here, so a non-numeric or out-of-range value reaches
 * this state as typed.
 */
private fun getVpnMtu(vpnMtu: MutableState<String>): String = vpnMtu.value

private fun setVpnMtu(vpnMtu: MutableState<String>, value: String) {
    vpnMtu.value = value
}

private fun getMux(mux: MutableState<Boolean>): Boolean = mux.value

private fun setMux(mux: MutableState<Boolean>, value: Boolean) {
    mux.value = value
}

/**
 * The concurrency values stay as strings here, so a caller that needs a number must parse them and
 * handle failure.
 */
private fun getMuxConcurrency(muxConcurrency: MutableState<String>): String = muxConcurrency.value

private fun setMuxConcurrency(muxConcurrency: MutableState<String>, value: String) {
    muxConcurrency.value = value
}

private fun getMuxXudpConcurrency(muxXudpConcurrency: MutableState<String>): String =
    muxXudpConcurrency.value

private fun setMuxXudpConcurrency(
    muxXudpConcurrency: MutableState<String>,
    value: String
) {
    muxXudpConcurrency.value = value
}

private fun getMuxXudpQuic(muxXudpQuic: MutableState<String>): String = muxXudpQuic.value

private fun setMuxXudpQuic(muxXudpQuic: MutableState<String>, value: String) {
    muxXudpQuic.value = value
}

private fun getFragment(fragment: MutableState<Boolean>): Boolean = fragment.value

private fun setFragment(fragment: MutableState<Boolean>, value: Boolean) {
    fragment.value = value
}

/**
 * The fragment values are stored as text, with no range or format check in this file.
 */
private fun getFragmentPackets(fragmentPackets: MutableState<String>): String =
    fragmentPackets.value

private fun setFragmentPackets(fragmentPackets: MutableState<String>, value: String) {
    fragmentPackets.value = value
}

private fun getFragmentLength(fragmentLength: MutableState<String>): String = fragmentLength.value

private fun setFragmentLength(fragmentLength: MutableState<String>, value: String) {
    fragmentLength.value = value
}

private fun getFragmentInterval(fragmentInterval: MutableState<String>): String =
    fragmentInterval.value

private fun setFragmentInterval(fragmentInterval: MutableState<String>, value: String) {
    fragmentInterval.value = value
}

private fun getFragmentMaxSplit(fragmentMaxSplit: MutableState<String>): String =
    fragmentMaxSplit.value

private fun setFragmentMaxSplit(fragmentMaxSplit: MutableState<String>, value: String) {
    fragmentMaxSplit.value = value
}

/**
 * The observatory values are kept as entered text, so converting them to numbers is left to
 * whoever reads this state.
 */
private fun getObservatoryLeastPingInterval(
    observatoryLeastPingInterval: MutableState<String>
): String = observatoryLeastPingInterval.value

private fun setObservatoryLeastPingInterval(
    observatoryLeastPingInterval: MutableState<String>,
    value: String
) {
    observatoryLeastPingInterval.value = value
}

private fun getObservatoryLeastLoadInterval(
    observatoryLeastLoadInterval: MutableState<String>
): String = observatoryLeastLoadInterval.value

private fun setObservatoryLeastLoadInterval(
    observatoryLeastLoadInterval: MutableState<String>,
    value: String
) {
    observatoryLeastLoadInterval.value = value
}

private fun getObservatoryLeastLoadMethod(
    observatoryLeastLoadMethod: MutableState<String>
): String = observatoryLeastLoadMethod.value

private fun setObservatoryLeastLoadMethod(
    observatoryLeastLoadMethod: MutableState<String>,
    value: String
) {
    observatoryLeastLoadMethod.value = value
}

private fun getObservatoryLeastLoadSampling(
    observatoryLeastLoadSampling: MutableState<String>
): String = observatoryLeastLoadSampling.value

private fun setObservatoryLeastLoadSampling(
    observatoryLeastLoadSampling: MutableState<String>,
    value: String
) {
    observatoryLeastLoadSampling.value = value
}

private fun getObservatoryLeastLoadTimeout(
    observatoryLeastLoadTimeout: MutableState<String>
): String = observatoryLeastLoadTimeout.value

private fun setObservatoryLeastLoadTimeout(
    observatoryLeastLoadTimeout: MutableState<String>,
    value: String
) {
    observatoryLeastLoadTimeout.value = value
}

/**
 * The mode is a free-form String here, so any string, including an empty one, is accepted and
 * stored.
 */
private fun getMode(mode: MutableState<String>): String = mode.value

private fun setMode(mode: MutableState<String>, value: String) {
    mode.value = value
}

private fun getEnableRootMode(enableRootMode: MutableState<Boolean>): Boolean =
    enableRootMode.value

/**
 * Setting this flag only updates the state value and has no other effect in this file.
 */
private fun setEnableRootMode(enableRootMode: MutableState<Boolean>, value: Boolean) {
    enableRootMode.value = value
}

private fun getLanSharing(lanSharing: MutableState<Boolean>): Boolean = lanSharing.value
