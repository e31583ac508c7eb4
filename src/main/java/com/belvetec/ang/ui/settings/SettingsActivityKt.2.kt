package com.belvetec.ang.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.AppTopBar

/**
 * Every setter below only writes MutableState.value. In Compose, that write schedules
 * recomposition of any composable that read the same state. No value is checked or transformed on
 * the way in.
 */
private fun setLanSharing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Every getter only reads state.value. When it is called during composition, that read subscribes
 * the caller to later writes.
 */
private fun getHevTunLogLevel(state: MutableState<String>): String = state.value

private fun setHevTunLogLevel(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getHevTunRwTimeout(state: MutableState<String>): String = state.value

private fun setHevTunRwTimeout(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getUseHevTun(state: MutableState<Boolean>): Boolean = state.value

private fun setUseHevTun(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getEnableLocalProxy(state: MutableState<Boolean>): Boolean = state.value

private fun setEnableLocalProxy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSocksPort(state: MutableState<String>): String = state.value

/**
 * The port is held as raw text, not a number. Nothing here parses or checks it, so an empty entry
 * or one out of range, such as "70000", is stored exactly as typed.
 */
private fun setSocksPort(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getDynamicSocksPort(state: MutableState<Boolean>): Boolean = state.value

private fun setDynamicSocksPort(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSocksUsername(state: MutableState<String>): String = state.value

private fun setSocksUsername(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getSocksPassword(state: MutableState<String>): String = state.value

private fun setSocksPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getSocksEnableUdp(state: MutableState<Boolean>): Boolean = state.value

private fun setSocksEnableUdp(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getProxySharing(state: MutableState<Boolean>): Boolean = state.value

private fun setProxySharing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSpeedEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setSpeedEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getConfirmRemove(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmRemove(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getDoubleColumnDisplay(state: MutableState<Boolean>): Boolean = state.value

private fun setDoubleColumnDisplay(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getGroupAllDisplay(state: MutableState<Boolean>): Boolean = state.value

private fun setGroupAllDisplay(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getLanguage(state: MutableState<String>): String = state.value

private fun setLanguage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getUiModeNight(state: MutableState<String>): String = state.value

private fun setUiModeNight(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getDynamicColor(state: MutableState<Boolean>): Boolean = state.value

private fun setDynamicColor(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getIpv6Enabled(state: MutableState<Boolean>): Boolean = state.value

private fun setIpv6Enabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPreferIpv6(state: MutableState<Boolean>): Boolean = state.value

private fun setPreferIpv6(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSniffingEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setSniffingEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getRouteOnlyEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setRouteOnlyEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getRemoteDns(state: MutableState<String>): String = state.value

private fun setRemoteDns(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getDomesticDns(state: MutableState<String>): String = state.value

private fun setDomesticDns(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getDnsHosts(state: MutableState<String>): String = state.value

private fun setDnsHosts(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getCoreLogLevel(state: MutableState<String>): String = state.value

private fun setCoreLogLevel(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getOutboundResolveMethod(state: MutableState<String>): String = state.value

private fun setOutboundResolveMethod(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getIsBooted(state: MutableState<Boolean>): Boolean = state.value

private fun setIsBooted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The URL is stored as typed. It is neither trimmed nor checked for a scheme here.
 */
private fun getDelayTestUrl(state: MutableState<String>): String = state.value

private fun setDelayTestUrl(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Like the port, the concurrency is kept as text. An entry such as "0" or a non-numeric string
 * passes through unchanged.
 */
private fun getRealPingConcurrency(state: MutableState<String>): String = state.value

private fun setRealPingConcurrency(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getIpApiUrl(state: MutableState<String>): String = state.value

private fun setIpApiUrl(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Top bar for the settings screen. The title is resolved with stringResource, so it follows the
 * current locale configuration.
 */
@Composable
private fun settingsScreenTopBar(
    onBackClick: () -> Unit,
    isLoading: State<Boolean>
) {
    // The loading flag arrives as a State rather than a plain Boolean, so the caller passes it on
    // without reading it and the value is taken here, where the top bar is built.
    AppTopBar(
        title = stringResource(R.string.title_settings),
        onBackClick = onBackClick,
        isLoading = getIsLoading(isLoading)
    )
}
