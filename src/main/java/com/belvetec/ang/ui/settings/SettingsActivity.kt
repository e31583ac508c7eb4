/*
 * Builds the settings page as Compose UI and hosts it in an activity. SettingsActivity wraps its
 * base context through AppLocaleManager, creates the SettingsViewModel and sets SettingsScreen as
 * its content inside NkVpnTheme. SettingsScreen creates one state holder per preference from
 * MmkvManager and one saveable expand flag per section. It derives the VPN, hev-tunnel and
 * local-proxy flags from those holders, loads option lists from string-array resources and passes
 * everything to SettingsScreenContent. That function renders collapsible groups whose controls
 * write back into the same holders, so each edit recomposes the screen, re-derives the flags and
 * turns dependent controls on or off.
 */
package com.belvetec.ang.ui.settings

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MediumTopAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.MatomoTracker
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.root.RootManager
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.CollapsiblePreferenceGroupHeader
import com.belvetec.ang.ui.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.compose.NkVpnTheme
import com.belvetec.ang.ui.compose.SettingsEditItem
import com.belvetec.ang.ui.compose.SettingsListItem
import com.belvetec.ang.ui.compose.SettingsMenuItem
import com.belvetec.ang.ui.compose.SettingsSwitchItem
import com.belvetec.ang.ui.compose.ThemeManager
import com.belvetec.ang.ui.compose.verticalScrollbar

/**
 * Settings page: gathers the settings state from MMKV and the view model and lays out
 * the settings sections inside a Scaffold.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onBackClick: () -> Unit,
    onModeHelpClicked: () -> Unit,
    onSystemVpnSettingsClicked: () -> Unit
) {
    // SettingsScreenContent hands this one state to both the scrollbar modifier and
    // verticalScroll, so the bar tracks the same position the column is scrolled to.
    // rememberScrollState also saves the offset across activity recreation.
    val scrollState = rememberScrollState()
    // Unwrapped with by, so reading isLoading here subscribes this composable, and a change in the
    // view model's flow recomposes the top bar with or without the progress line. Collection
    // pauses while the lifecycle is below STARTED.
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    // Kept as a State rather than unwrapped, so the value is read only inside
    // SettingsScreenContent, where it decides whether the system VPN settings entry is shown.
    val systemVpnSettingsAvailable = viewModel.systemVpnSettingsAvailable.collectAsStateWithLifecycle()

    // One flag per collapsible group. rememberSaveable keeps these flags across rotation and
    // process recreation. The UI, VPN, core, advanced and mode groups start expanded, while the
    // mux, fragment and observatory groups start collapsed.
    val uiSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    val vpnSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    val coreSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    val muxSettingsExpanded = rememberSaveable { mutableStateOf(false) }
    val fragmentSettingsExpanded = rememberSaveable { mutableStateOf(false) }
    val observatorySettingsExpanded = rememberSaveable { mutableStateOf(false) }
    val advancedSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    val modeSettingsExpanded = rememberSaveable { mutableStateOf(true) }

    // Each preference is a MutableState from MmkvManager, keyed by its MMKV key and created with
    // the default shown. The controls below only assign .value, so any storing is done by the
    // state object these helpers return.
    val localDns = MmkvManager.rememberMmkvBool("pref_local_dns_enabled", false)
    val fakeDns = MmkvManager.rememberMmkvBool("pref_fake_dns_enabled", false)
    val appendHttpProxy = MmkvManager.rememberMmkvBool("pref_append_http_proxy", false)
    val vpnDns = MmkvManager.rememberMmkvString("pref_vpn_dns", "")
    // These hold option value strings, which are what the list items receive as values, not the
    // labels the user sees.
    val vpnBypassLan = MmkvManager.rememberMmkvString("pref_vpn_bypass_lan", "1")
    val vpnInterfaceAddress = MmkvManager.rememberMmkvString("pref_vpn_interface_address_config_index", "0")
    val vpnMtu = MmkvManager.rememberMmkvString("pref_vpn_mtu", "")

    val mux = MmkvManager.rememberMmkvBool("pref_mux_enabled", false)
    // Numeric mux settings are kept as strings because the edit fields write raw text. Only the
    // XUDP concurrency is parsed, further down, to decide whether the QUIC list is enabled.
    val muxConcurrency = MmkvManager.rememberMmkvString("pref_mux_concurrency", "8")
    val muxXudpConcurrency = MmkvManager.rememberMmkvString("pref_mux_xudp_concurrency", "8")
    val muxXudpQuic = MmkvManager.rememberMmkvString("pref_mux_xudp_quic", "reject")
    val fragment = MmkvManager.rememberMmkvBool("pref_fragment_enabled", false)
    val fragmentPackets = MmkvManager.rememberMmkvString("pref_fragment_packets", "tlshello")
    val fragmentLength = MmkvManager.rememberMmkvString("pref_fragment_length", "50-100")
    val fragmentInterval = MmkvManager.rememberMmkvString("pref_fragment_interval", "10-20")
    val fragmentMaxSplit = MmkvManager.rememberMmkvString("pref_fragment_maxsplit", "10")
    // Observatory durations default to strings such as 3m and 30s. SettingsScreenContent sends
    // edits to these fields through the view model's validators before storing them.
    val observatoryLeastPingInterval = MmkvManager.rememberMmkvString("pref_observatory_least_ping_interval", "3m")
    val observatoryLeastLoadInterval = MmkvManager.rememberMmkvString("pref_observatory_least_load_interval", "5m")
    val observatoryLeastLoadMethod = MmkvManager.rememberMmkvString("pref_observatory_least_load_method", "HEAD")
    val observatoryLeastLoadSampling = MmkvManager.rememberMmkvString("pref_observatory_least_load_sampling", "2")
    val observatoryLeastLoadTimeout = MmkvManager.rememberMmkvString("pref_observatory_least_load_timeout", "30s")

    // pref_mode drives most enable rules. Only the exact string VPN counts as VPN mode below, so
    // any other value turns off the VPN-only controls.
    val mode = MmkvManager.rememberMmkvString("pref_mode", "VPN")
    // The two root switches read these flags. Turning either one on can first go through
    // viewModel.checkAndRequestRoot.
    val enableRootMode = MmkvManager.rememberMmkvBool("pref_root_mode_enabled", false)
    val lanSharing = MmkvManager.rememberMmkvBool("pref_root_lan_sharing", false)
    val hevTunLogLevel = MmkvManager.rememberMmkvString("pref_hev_tunnel_loglevel", "warn")
    val hevTunRwTimeout = MmkvManager.rememberMmkvString("pref_hev_tunnel_rw_timeout_v2", "")
    // The default is true, so when the mode is VPN and nothing is stored yet, hevTunEnabled is
    // true and the local proxy is forced on.
    val useHevTun = MmkvManager.rememberMmkvBool("pref_use_hev_tunnel_v2", true)
    val enableLocalProxy = MmkvManager.rememberMmkvBool("pref_enable_local_proxy", true)
    val socksPort = MmkvManager.rememberMmkvString("pref_socks_port", "")
    val dynamicSocksPort = MmkvManager.rememberMmkvBool("pref_dynamic_socks_port", false)
    val socksUsername = MmkvManager.rememberMmkvString("pref_socks_username", "")
    val socksPassword = MmkvManager.rememberMmkvString("pref_socks_password", "")
    val socksEnableUdp = MmkvManager.rememberMmkvBool("pref_socks_enable_udp", true)
    val proxySharing = MmkvManager.rememberMmkvBool("pref_proxy_sharing_enabled", false)

    val speedEnabled = MmkvManager.rememberMmkvBool("pref_speed_enabled", false)
    val confirmRemove = MmkvManager.rememberMmkvBool("pref_confirm_remove", false)
    val doubleColumnDisplay = MmkvManager.rememberMmkvBool("pref_double_column_display", false)
    val groupAllDisplay = MmkvManager.rememberMmkvBool("pref_group_all_display", false)
    // Unlike the other preferences, language is read once from MmkvManager.decodeSettingsString
    // into a plain remembered state. It falls back to auto when the lookup returns null. The
    // language item passes changes to AppLocaleManager instead of writing them through an
    // MMKV-backed state here.
    val language = remember {
        mutableStateOf(MmkvManager.decodeSettingsString("pref_language", "auto") ?: "auto")
    }
    val uiModeNight = MmkvManager.rememberMmkvString("pref_ui_mode_night", "0")
    val dynamicColor = MmkvManager.rememberMmkvBool("pref_dynamic_color", true)

    val ipv6Enabled = MmkvManager.rememberMmkvBool("pref_ipv6_enabled", false)
    val preferIpv6 = MmkvManager.rememberMmkvBool("pref_prefer_ipv6", false)
    val sniffingEnabled = MmkvManager.rememberMmkvBool("pref_sniffing_enabled", true)
    val routeOnlyEnabled = MmkvManager.rememberMmkvBool("pref_route_only_enabled", false)
    val remoteDns = MmkvManager.rememberMmkvString("pref_remote_dns", "")
    val domesticDns = MmkvManager.rememberMmkvString("pref_domestic_dns", "")
    val dnsHosts = MmkvManager.rememberMmkvString("pref_dns_hosts", "")
    val coreLogLevel = MmkvManager.rememberMmkvString("pref_core_loglevel", "warning")
    val outboundResolveMethod = MmkvManager.rememberMmkvString("pref_outbound_domain_resolve_method", "1")
    val isBooted = MmkvManager.rememberMmkvBool("pref_is_booted", false)
    val delayTestUrl = MmkvManager.rememberMmkvString("pref_delay_test_url", "")
    val realPingConcurrency = MmkvManager.rememberMmkvString("pref_real_ping_concurrency", "16")
    val ipApiUrl = MmkvManager.rememberMmkvString("pref_ip_api_url", "")

    // These flags are recomputed on every recomposition, so changing mode, the hev tunnel or the
    // local proxy turns dependent controls on or off at once. Example: mode VPN, hev tunnel on and
    // local proxy off give isVpn true, hevTunEnabled true, localProxyForced true and
    // effectiveLocalProxy true. Any other mode gives false for the first three, and
    // effectiveLocalProxy equals the stored local-proxy flag.
    val isVpn = getMode(mode) == "VPN"
    val hevTunEnabled = isVpn && getUseHevTun(useHevTun)
    // The local proxy is forced whenever the hev tunnel is active. This alias is what locks the
    // local-proxy switch and keeps the proxy-dependent items enabled.
    val localProxyForced = hevTunEnabled
    val effectiveLocalProxy = getEnableLocalProxy(enableLocalProxy) || localProxyForced
    // Falls back to 8 when the text is not an integer, so an empty string or abc gives 8, while -1
    // gives -1. Only a negative result turns off the XUDP QUIC list.
    val muxXudpConcurrencyInt = getMuxXudpConcurrency(muxXudpConcurrency).toIntOrNull() ?: 8

    // Dynamic color needs API level VERSION_CODES.S (31) or newer.
    val dynamicColorSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    // The key cannot change within a process, so this effect runs once when the screen first
    // composes. On older devices it resets a stored true to false in both the state and
    // ThemeManager, which leaves the dynamic-color switch off as well as disabled.
    LaunchedEffect(dynamicColorSupported) {
        if (!dynamicColorSupported && getDynamicColor(dynamicColor)) {
            setDynamicColor(dynamicColor, false)
            ThemeManager.setDynamicColorEnabled(false)
        }
    }

    // Each entries/values pair comes from string arrays and goes to one list item. The entries are
    // the labels shown, and the values are the strings written to the state.
    val languageEntries = stringArrayResource(R.array.language_select).toList()
    val languageValues = stringArrayResource(R.array.language_select_value).toList()
    val uiModeNightEntries = stringArrayResource(R.array.ui_mode_night).toList()
    val uiModeNightValues = stringArrayResource(R.array.ui_mode_night_value).toList()
    val bypassLanEntries = stringArrayResource(R.array.vpn_bypass_lan).toList()
    val bypassLanValues = stringArrayResource(R.array.vpn_bypass_lan_value).toList()
    val interfaceAddrEntries = stringArrayResource(R.array.vpn_interface_address).toList()
    val interfaceAddrValues = stringArrayResource(R.array.vpn_interface_address_value).toList()
    val hevLogEntries = stringArrayResource(R.array.hev_tunnel_loglevel).toList()
    // The hev log level, core log level, fragment packets and least-load method lists use the same
    // array for entries and values, so the stored string is the same text the list shows.
    val hevLogValues = stringArrayResource(R.array.hev_tunnel_loglevel).toList()
    val coreLogLevelEntries = stringArrayResource(R.array.core_loglevel).toList()
    val coreLogLevelValues = stringArrayResource(R.array.core_loglevel).toList()
    val outboundResolveEntries = stringArrayResource(R.array.outbound_domain_resolve_method).toList()
    val outboundResolveValues = stringArrayResource(R.array.outbound_domain_resolve_method_value).toList()
    val xudpQuicEntries = stringArrayResource(R.array.mux_xudp_quic_entries).toList()
    val xudpQuicValues = stringArrayResource(R.array.mux_xudp_quic_value).toList()
    val fragmentPacketsEntries = stringArrayResource(R.array.fragment_packets).toList()
    val fragmentPacketsValues = stringArrayResource(R.array.fragment_packets).toList()
    val observatoryLeastLoadMethodEntries = stringArrayResource(R.array.observatory_least_load_method).toList()
    val observatoryLeastLoadMethodValues = stringArrayResource(R.array.observatory_least_load_method).toList()
    val modeEntries = stringArrayResource(R.array.mode_entries).toList()
    val modeValues = stringArrayResource(R.array.mode_value).toList()

    // Zero content insets stop Scaffold from adding padding for the system bars. The bottom gap is
    // added instead at the end of the scrolling column by NavigationBarsSpacer.
    val insets = WindowInsets(0, 0, 0, 0)
    // The top bar gets the unwrapped loading flag. The content gets Scaffold's inner padding,
    // which with zero insets covers only the top bar's height.
    Scaffold(
        topBar = { SettingsTopBar(onBackClick, isLoading) },
        contentWindowInsets = insets
    ) { paddingValues ->
        SettingsScreenContent(
            scrollState = scrollState,
            uiSettingsExpanded = uiSettingsExpanded,
            speedEnabled = speedEnabled,
            confirmRemove = confirmRemove,
            doubleColumnDisplay = doubleColumnDisplay,
            groupAllDisplay = groupAllDisplay,
            dynamicColor = dynamicColor,
            dynamicColorSupported = dynamicColorSupported,
            languageEntries = languageEntries,
            languageValues = languageValues,
            uiModeNightEntries = uiModeNightEntries,
            uiModeNightValues = uiModeNightValues,
            uiModeNight = uiModeNight,
            vpnSettingsExpanded = vpnSettingsExpanded,
            ipv6Enabled = ipv6Enabled,
            preferIpv6 = preferIpv6,
            localDns = localDns,
            fakeDns = fakeDns,
            vpnDns = vpnDns,
            appendHttpProxy = appendHttpProxy,
            isVpn = isVpn,
            effectiveLocalProxy = effectiveLocalProxy,
            vpnBypassLanEntries = bypassLanEntries,
            vpnBypassLanValues = bypassLanValues,
            vpnBypassLan = vpnBypassLan,
            interfaceAddressEntries = interfaceAddrEntries,
            interfaceAddressValues = interfaceAddrValues,
            vpnInterfaceAddress = vpnInterfaceAddress,
            vpnMtu = vpnMtu,
            useHevTun = useHevTun,
            enableLocalProxy = enableLocalProxy,
            hevTunEnabled = hevTunEnabled,
            hevTunLogLevelEntries = hevLogEntries,
            hevTunLogLevelValues = hevLogValues,
            hevTunLogLevel = hevTunLogLevel,
            hevTunRwTimeout = hevTunRwTimeout,
            coreSettingsExpanded = coreSettingsExpanded,
            sniffingEnabled = sniffingEnabled,
            routeOnlyEnabled = routeOnlyEnabled,
            localProxyForced = localProxyForced,
            proxySharing = proxySharing,
            dynamicSocksPort = dynamicSocksPort,
            socksPort = socksPort,
            socksUsername = socksUsername,
            socksPassword = socksPassword,
            socksEnableUdp = socksEnableUdp,
            remoteDns = remoteDns,
            domesticDns = domesticDns,
            dnsHosts = dnsHosts,
            coreLogLevelEntries = coreLogLevelEntries,
            coreLogLevelValues = coreLogLevelValues,
            coreLogLevel = coreLogLevel,
            outboundResolveMethodEntries = outboundResolveEntries,
            outboundResolveMethodValues = outboundResolveValues,
            outboundResolveMethod = outboundResolveMethod,
            muxSettingsExpanded = muxSettingsExpanded,
            mux = mux,
            muxConcurrency = muxConcurrency,
            muxXudpConcurrency = muxXudpConcurrency,
            muxXudpConcurrencyInt = muxXudpConcurrencyInt,
            muxXudpQuicEntries = xudpQuicEntries,
            muxXudpQuicValues = xudpQuicValues,
            muxXudpQuic = muxXudpQuic,
            fragmentSettingsExpanded = fragmentSettingsExpanded,
            fragment = fragment,
            fragmentPacketsEntries = fragmentPacketsEntries,
            fragmentPacketsValues = fragmentPacketsValues,
            fragmentPackets = fragmentPackets,
            fragmentLength = fragmentLength,
            fragmentInterval = fragmentInterval,
            fragmentMaxSplit = fragmentMaxSplit,
            observatorySettingsExpanded = observatorySettingsExpanded,
            viewModel = viewModel,
            observatoryLeastPingInterval = observatoryLeastPingInterval,
            observatoryLeastLoadInterval = observatoryLeastLoadInterval,
            observatoryLeastLoadMethodEntries = observatoryLeastLoadMethodEntries,
            observatoryLeastLoadMethodValues = observatoryLeastLoadMethodValues,
            observatoryLeastLoadMethod = observatoryLeastLoadMethod,
            observatoryLeastLoadSampling = observatoryLeastLoadSampling,
            observatoryLeastLoadTimeout = observatoryLeastLoadTimeout,
            advancedSettingsExpanded = advancedSettingsExpanded,
            isBooted = isBooted,
            onOpenSystemVpnSettings = onSystemVpnSettingsClicked,
            delayTestUrl = delayTestUrl,
            realPingConcurrency = realPingConcurrency,
            ipApiUrl = ipApiUrl,
            modeSettingsExpanded = modeSettingsExpanded,
            modeEntries = modeEntries,
            modeValues = modeValues,
            mode = mode,
            onShowModeHelp = onModeHelpClicked,
            enableRootMode = enableRootMode,
            lanSharing = lanSharing,
            language = language,
            systemVpnSettingsAvailable = systemVpnSettingsAvailable,
            innerPadding = paddingValues
        )
    }
}

/**
 * Settings topBar
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsTopBar(
    onBackClick: () -> Unit,
    isLoading: Boolean
) = Column {
    // No scroll behavior is passed, so the app bar keeps its medium height while the settings list
    // scrolls beneath it.
    MediumTopAppBar(
        title = {
            Text(
                text = stringResource(R.string.title_settings),
                fontWeight = FontWeight.SemiBold
            )
        },
        navigationIcon = {
            IconButton(onClick = onBackClick) {
                // The back arrow comes from the auto-mirrored icon set, so it flips in
                // right-to-left locales. Tapping it calls onBackClick, which the activity maps to
                // finish().
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.menu_item_back)
                )
            }
        }
    )

    // Shown only while the view model reports loading, under the app bar in the same top-bar slot
    // rather than in the scrolling content.
    if (isLoading) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}

// Small getter and setter functions that read and write the settings screen's state values.
private fun getIsLoading(isLoading: State<Boolean>): Boolean = isLoading.value

private fun getSystemVpnSettingsAvailable(systemVpnSettingsAvailable: State<Boolean>): Boolean =
    systemVpnSettingsAvailable.value

private fun getUiSettingsExpanded(uiSettingsExpanded: MutableState<Boolean>): Boolean =
    uiSettingsExpanded.value

/**
 * Each setter in this group only assigns .value. The Compose runtime then schedules recomposition
 * of every composable that read that state.
 */
private fun setUiSettingsExpanded(
    uiSettingsExpanded: MutableState<Boolean>,
    value: Boolean
) {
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

private fun getVpnDns(vpnDns: MutableState<String>): String = vpnDns.value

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

private fun getVpnMtu(vpnMtu: MutableState<String>): String = vpnMtu.value

private fun setVpnMtu(vpnMtu: MutableState<String>, value: String) {
    vpnMtu.value = value
}

private fun getMux(mux: MutableState<Boolean>): Boolean = mux.value

private fun setMux(mux: MutableState<Boolean>, value: Boolean) {
    mux.value = value
}

private fun getMuxConcurrency(muxConcurrency: MutableState<String>): String = muxConcurrency.value

private fun setMuxConcurrency(muxConcurrency: MutableState<String>, value: String) {
    muxConcurrency.value = value
}

/**
 * Returns the raw text. SettingsScreen parses it with toIntOrNull and uses 8 when parsing fails.
 */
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
 * SettingsScreen uses this to compute isVpn. The comparison with VPN is exact, including case.
 */
private fun getMode(mode: MutableState<String>): String = mode.value

private fun setMode(mode: MutableState<String>, value: String) {
    mode.value = value
}

private fun getEnableRootMode(enableRootMode: MutableState<Boolean>): Boolean =
    enableRootMode.value

private fun setEnableRootMode(enableRootMode: MutableState<Boolean>, value: Boolean) {
    enableRootMode.value = value
}

private fun getLanSharing(lanSharing: MutableState<Boolean>): Boolean = lanSharing.value

private fun setLanSharing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getHevTunLogLevel(state: MutableState<String>): String = state.value

private fun setHevTunLogLevel(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getHevTunRwTimeout(state: MutableState<String>): String = state.value

private fun setHevTunRwTimeout(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * SettingsScreen reads this only together with VPN mode, so outside VPN mode a stored true has no
 * effect on hevTunEnabled.
 */
private fun getUseHevTun(state: MutableState<Boolean>): Boolean = state.value

private fun setUseHevTun(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * SettingsScreen ORs this with localProxyForced, so effectiveLocalProxy can be true even when the
 * stored flag is false.
 */
private fun getEnableLocalProxy(state: MutableState<Boolean>): Boolean = state.value

private fun setEnableLocalProxy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSocksPort(state: MutableState<String>): String = state.value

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

/**
 * The startup effect in SettingsScreen reads this pair to clear dynamic color on devices below API
 * 31.
 */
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

private fun getDelayTestUrl(state: MutableState<String>): String = state.value

private fun setDelayTestUrl(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getRealPingConcurrency(state: MutableState<String>): String = state.value

private fun setRealPingConcurrency(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getIpApiUrl(state: MutableState<String>): String = state.value

private fun setIpApiUrl(state: MutableState<String>, value: String) {
    state.value = value
}

@Composable
private fun settingsScreenTopBar(
    onBackClick: () -> Unit,
    isLoading: State<Boolean>
) {
    // Builds a top bar from the shared AppTopBar. getIsLoading reads the State during composition,
    // so a change in loading recomposes this bar.
    AppTopBar(
        title = stringResource(R.string.title_settings),
        onBackClick = onBackClick,
        isLoading = getIsLoading(isLoading)
    )
}

// Scrollable body of the settings screen: collapsible groups of switches,
// list items and edit fields.
@Composable
private fun SettingsScreenContent(
    innerPadding: PaddingValues,
    scrollState: ScrollState,
    uiSettingsExpanded: MutableState<Boolean>,
    speedEnabled: MutableState<Boolean>,
    confirmRemove: MutableState<Boolean>,
    doubleColumnDisplay: MutableState<Boolean>,
    groupAllDisplay: MutableState<Boolean>,
    dynamicColor: MutableState<Boolean>,
    dynamicColorSupported: Boolean,
    language: MutableState<String>,
    languageEntries: List<String>,
    languageValues: List<String>,
    uiModeNight: MutableState<String>,
    uiModeNightEntries: List<String>,
    uiModeNightValues: List<String>,
    vpnSettingsExpanded: MutableState<Boolean>,
    ipv6Enabled: MutableState<Boolean>,
    preferIpv6: MutableState<Boolean>,
    localDns: MutableState<Boolean>,
    isVpn: Boolean,
    effectiveLocalProxy: Boolean,
    localProxyForced: Boolean,
    fakeDns: MutableState<Boolean>,
    vpnDns: MutableState<String>,
    appendHttpProxy: MutableState<Boolean>,
    vpnBypassLan: MutableState<String>,
    vpnBypassLanEntries: List<String>,
    vpnBypassLanValues: List<String>,
    vpnInterfaceAddress: MutableState<String>,
    interfaceAddressEntries: List<String>,
    interfaceAddressValues: List<String>,
    vpnMtu: MutableState<String>,
    useHevTun: MutableState<Boolean>,
    hevTunLogLevel: MutableState<String>,
    hevTunLogLevelEntries: List<String>,
    hevTunLogLevelValues: List<String>,
    hevTunEnabled: Boolean,
    hevTunRwTimeout: MutableState<String>,
    coreSettingsExpanded: MutableState<Boolean>,
    sniffingEnabled: MutableState<Boolean>,
    routeOnlyEnabled: MutableState<Boolean>,
    enableLocalProxy: MutableState<Boolean>,
    proxySharing: MutableState<Boolean>,
    dynamicSocksPort: MutableState<Boolean>,
    socksPort: MutableState<String>,
    socksUsername: MutableState<String>,
    socksPassword: MutableState<String>,
    socksEnableUdp: MutableState<Boolean>,
    remoteDns: MutableState<String>,
    domesticDns: MutableState<String>,
    dnsHosts: MutableState<String>,
    coreLogLevel: MutableState<String>,
    coreLogLevelEntries: List<String>,
    coreLogLevelValues: List<String>,
    outboundResolveMethod: MutableState<String>,
    outboundResolveMethodEntries: List<String>,
    outboundResolveMethodValues: List<String>,
    muxSettingsExpanded: MutableState<Boolean>,
    mux: MutableState<Boolean>,
    muxConcurrency: MutableState<String>,
    muxXudpConcurrency: MutableState<String>,
    muxXudpConcurrencyInt: Int,
    muxXudpQuic: MutableState<String>,
    muxXudpQuicEntries: List<String>,
    muxXudpQuicValues: List<String>,
    fragmentSettingsExpanded: MutableState<Boolean>,
    fragment: MutableState<Boolean>,
    fragmentPackets: MutableState<String>,
    fragmentPacketsEntries: List<String>,
    fragmentPacketsValues: List<String>,
    fragmentLength: MutableState<String>,
    fragmentInterval: MutableState<String>,
    fragmentMaxSplit: MutableState<String>,
    observatorySettingsExpanded: MutableState<Boolean>,
    observatoryLeastPingInterval: MutableState<String>,
    observatoryLeastLoadInterval: MutableState<String>,
    observatoryLeastLoadMethod: MutableState<String>,
    observatoryLeastLoadMethodEntries: List<String>,
    observatoryLeastLoadMethodValues: List<String>,
    observatoryLeastLoadSampling: MutableState<String>,
    observatoryLeastLoadTimeout: MutableState<String>,
    advancedSettingsExpanded: MutableState<Boolean>,
    isBooted: MutableState<Boolean>,
    systemVpnSettingsAvailable: State<Boolean>,
    onOpenSystemVpnSettings: () -> Unit,
    delayTestUrl: MutableState<String>,
    realPingConcurrency: MutableState<String>,
    ipApiUrl: MutableState<String>,
    modeSettingsExpanded: MutableState<Boolean>,
    mode: MutableState<String>,
    modeEntries: List<String>,
    modeValues: List<String>,
    enableRootMode: MutableState<Boolean>,
    lanSharing: MutableState<Boolean>,
    onShowModeHelp: () -> Unit,
    viewModel: SettingsViewModel
) {
    // Padding comes first, so both the scrollbar and the scrolling area sit below the top bar. The
    // scrollbar reads the same scrollState that verticalScroll updates.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .verticalScrollbar(scrollState)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each group is a header followed by an if block. When a group is collapsed, its items
        // leave the composition entirely, so they are neither composed nor measured until the
        // group is expanded again.
        CollapsiblePreferenceGroupHeader(
            title = stringResource(R.string.title_ui_settings),
            expanded = uiSettingsExpanded.value,
            onToggle = { uiSettingsExpanded.value = it }
        )

        if (uiSettingsExpanded.value) {
            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_speed_enabled),
                summary = stringResource(R.string.summary_pref_speed_enabled),
                checked = speedEnabled.value,
                onCheckedChange = { speedEnabled.value = it }
            )

            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_confirm_remove),
                summary = stringResource(R.string.summary_pref_confirm_remove),
                checked = confirmRemove.value,
                onCheckedChange = { confirmRemove.value = it }
            )

            // Writes the flag first and then calls SettingsChangeManager.makeSetupGroupTab(). The
            // group-all switch below follows the same order.
            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_double_column_display),
                summary = stringResource(R.string.summary_pref_double_column_display),
                checked = doubleColumnDisplay.value,
                onCheckedChange = {
                    doubleColumnDisplay.value = it
                    SettingsChangeManager.makeSetupGroupTab()
                }
            )

            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_group_all_display),
                summary = stringResource(R.string.summary_pref_group_all_display),
                checked = groupAllDisplay.value,
                onCheckedChange = {
                    groupAllDisplay.value = it
                    SettingsChangeManager.makeSetupGroupTab()
                }
            )

            // Disabled below API 31 through dynamicColorSupported. When enabled, a toggle updates
            // both the stored flag and ThemeManager.setDynamicColorEnabled with the same value.
            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_dynamic_color),
                summary = stringResource(R.string.summary_pref_dynamic_color),
                checked = dynamicColor.value,
                onCheckedChange = {
                    dynamicColor.value = it
                    ThemeManager.setDynamicColorEnabled(it)
                },
                enabled = dynamicColorSupported
            )

            // Records an analytics event through MatomoTracker, keeps the chosen value in the
            // local language state and passes it to AppLocaleManager.setApplicationLanguage. The
            // list shows language.value, which was read once at first composition.
            SettingsListItem(
                title = stringResource(R.string.title_language),
                entries = languageEntries,
                values = languageValues,
                currentValue = language.value,
                onValueChange = {
                    MatomoTracker.track("v2NG_设置 - 切换语言")
                    language.value = it
                    AppLocaleManager.setApplicationLanguage(it)
                }
            )

            // Night mode follows the same order: an analytics event, then the stored value, then
            // ThemeManager.setThemeMode with that value string.
            SettingsListItem(
                title = stringResource(R.string.title_pref_ui_mode_night),
                entries = uiModeNightEntries,
                values = uiModeNightValues,
                currentValue = uiModeNight.value,
                onValueChange = {
                    MatomoTracker.track("v2NG_设置 - 切换深色模式")
                    uiModeNight.value = it
                    ThemeManager.setThemeMode(it)
                }
            )
        }

        CollapsiblePreferenceGroupHeader(
            title = stringResource(R.string.title_vpn_settings),
            expanded = vpnSettingsExpanded.value,
            onToggle = { vpnSettingsExpanded.value = it }
        )

        // Most items in this group depend on isVpn, so outside VPN mode they stay visible but are
        // disabled rather than hidden.
        if (vpnSettingsExpanded.value) {
            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_ipv6_enabled),
                summary = stringResource(R.string.summary_pref_ipv6_enabled),
                checked = ipv6Enabled.value,
                onCheckedChange = { ipv6Enabled.value = it }
            )

            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_prefer_ipv6),
                summary = stringResource(R.string.summary_pref_prefer_ipv6),
                checked = preferIpv6.value,
                onCheckedChange = { preferIpv6.value = it }
            )

            // Local DNS and the two items after it form an either/or. With local DNS on, fake DNS
            // can be changed and the VPN DNS field is locked; with local DNS off, it is the other
            // way round. Example in VPN mode: localDns true gives fake DNS enabled and VPN DNS
            // disabled.
            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_local_dns_enabled),
                summary = stringResource(R.string.summary_pref_local_dns_enabled),
                checked = localDns.value,
                onCheckedChange = {
                    MatomoTracker.track("v2NG_设置 - 切换本地DNS")
                    localDns.value = it
                },
                enabled = isVpn
            )

            // Enabled only when VPN mode and local DNS are both on. Turning local DNS off disables
            // this switch but leaves its stored value unchanged.
            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_fake_dns_enabled),
                summary = stringResource(R.string.summary_pref_fake_dns_enabled),
                checked = fakeDns.value,
                onCheckedChange = {
                    MatomoTracker.track("v2NG_设置 - 切换虚拟DNS")
                    fakeDns.value = it
                },
                enabled = isVpn && localDns.value
            )

            SettingsEditItem(
                title = stringResource(R.string.title_pref_vpn_dns),
                value = vpnDns.value,
                onValueChange = { vpnDns.value = it },
                enabled = isVpn && !localDns.value
            )

            // Tied to effectiveLocalProxy rather than isVpn, so it stays available whenever a
            // local proxy runs, forced or not. Turning the local proxy off in the core group also
            // clears this flag.
            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_append_http_proxy),
                summary = stringResource(R.string.summary_pref_append_http_proxy),
                checked = appendHttpProxy.value,
                onCheckedChange = { appendHttpProxy.value = it },
                enabled = effectiveLocalProxy
            )

            SettingsListItem(
                title = stringResource(R.string.title_pref_vpn_bypass_lan),
                entries = vpnBypassLanEntries,
                values = vpnBypassLanValues,
                currentValue = vpnBypassLan.value,
                onValueChange = { vpnBypassLan.value = it },
                enabled = isVpn
            )

            SettingsListItem(
                title = stringResource(R.string.title_pref_vpn_interface_address),
                entries = interfaceAddressEntries,
                values = interfaceAddressValues,
                currentValue = vpnInterfaceAddress.value,
                onValueChange = { vpnInterfaceAddress.value = it },
                enabled = isVpn
            )

            SettingsEditItem(
                title = stringResource(R.string.title_pref_vpn_mtu),
                value = vpnMtu.value,
                onValueChange = { vpnMtu.value = it },
                enabled = isVpn,
                selectAll = true
            )

            // enableLocalProxy is written only when the hev tunnel is turned on. Turning the
            // tunnel off leaves the local proxy on. The lock on the local-proxy switch lifts on
            // the next recomposition because hevTunEnabled becomes false.
            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_use_hev_tunnel),
                summary = stringResource(R.string.summary_pref_use_hev_tunnel),
                checked = useHevTun.value,
                onCheckedChange = {
                    useHevTun.value = it
                    // 切到 hev 模式时强制开启本地代理
                    if (it && !enableLocalProxy.value) {
                        enableLocalProxy.value = true
                    }
                },
                enabled = isVpn
            )

            // Both hev settings can be changed only when hevTunEnabled is true, that is, in VPN
            // mode with the hev tunnel switch on.
            SettingsListItem(
                title = stringResource(R.string.title_pref_hev_tunnel_loglevel),
                entries = hevTunLogLevelEntries,
                values = hevTunLogLevelValues,
                currentValue = hevTunLogLevel.value,
                onValueChange = { hevTunLogLevel.value = it },
                enabled = hevTunEnabled
            )

            SettingsEditItem(
                title = stringResource(R.string.title_pref_hev_tunnel_rw_timeout),
                value = hevTunRwTimeout.value,
                onValueChange = { hevTunRwTimeout.value = it },
                enabled = hevTunEnabled,
                selectAll = true
            )
        }

        CollapsiblePreferenceGroupHeader(
            title = stringResource(R.string.title_core_settings),
            expanded = coreSettingsExpanded.value,
            onToggle = { coreSettingsExpanded.value = it }
        )

        if (coreSettingsExpanded.value) {
            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_sniffing_enabled),
                summary = stringResource(R.string.summary_pref_sniffing_enabled),
                checked = sniffingEnabled.value,
                onCheckedChange = { sniffingEnabled.value = it }
            )

            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_route_only_enabled),
                summary = stringResource(R.string.summary_pref_route_only_enabled),
                checked = routeOnlyEnabled.value,
                onCheckedChange = { routeOnlyEnabled.value = it }
            )

            // The check inside the callback repeats the enabled guard, so the stored flag is not
            // touched while the proxy is forced, even if the switch reports a change. Turning the
            // proxy off also clears appendHttpProxy, so that flag is never left on after the user
            // switches the local proxy off.
            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_enable_local_proxy),
                summary = stringResource(R.string.summary_pref_enable_local_proxy),
                checked = enableLocalProxy.value,
                onCheckedChange = {
                    if (!localProxyForced) {
                        enableLocalProxy.value = it
                        if (!it && appendHttpProxy.value) {
                            appendHttpProxy.value = false
                        }
                    }
                },
                enabled = !localProxyForced
            )

            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_proxy_sharing_enabled),
                summary = stringResource(R.string.summary_pref_proxy_sharing_enabled),
                checked = proxySharing.value,
                onCheckedChange = { proxySharing.value = it },
                enabled = effectiveLocalProxy
            )

            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_dynamic_socks_port),
                summary = stringResource(R.string.summary_pref_dynamic_socks_port),
                checked = dynamicSocksPort.value,
                onCheckedChange = { dynamicSocksPort.value = it },
                enabled = effectiveLocalProxy
            )

            // The fixed-port field adds a dynamic-port rule to the local-proxy rule. Example:
            // effectiveLocalProxy true and dynamicSocksPort true give a disabled field.
            SettingsEditItem(
                title = stringResource(R.string.title_pref_socks_port),
                value = socksPort.value,
                onValueChange = { socksPort.value = it },
                enabled = effectiveLocalProxy && !dynamicSocksPort.value,
                selectAll = true
            )

            SettingsEditItem(
                title = stringResource(R.string.title_pref_socks_username),
                value = socksUsername.value,
                onValueChange = { socksUsername.value = it },
                enabled = effectiveLocalProxy
            )

            // isPassword is passed to the edit item for a masked field. The value is still held as
            // a plain string in the same kind of state as the other fields.
            SettingsEditItem(
                title = stringResource(R.string.title_pref_socks_password),
                value = socksPassword.value,
                onValueChange = { socksPassword.value = it },
                enabled = effectiveLocalProxy,
                isPassword = true
            )

            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_socks_enable_udp),
                summary = stringResource(R.string.summary_pref_socks_enable_udp),
                checked = socksEnableUdp.value,
                onCheckedChange = { socksEnableUdp.value = it },
                enabled = effectiveLocalProxy
            )

            // The DNS and hosts fields have no enable condition and no validation here. Whatever
            // text is entered is assigned as-is.
            SettingsEditItem(
                title = stringResource(R.string.title_pref_remote_dns),
                value = remoteDns.value,
                onValueChange = { remoteDns.value = it }
            )

            SettingsEditItem(
                title = stringResource(R.string.title_pref_domestic_dns),
                value = domesticDns.value,
                onValueChange = { domesticDns.value = it }
            )

            SettingsEditItem(
                title = stringResource(R.string.title_pref_dns_hosts),
                value = dnsHosts.value,
                onValueChange = { dnsHosts.value = it }
            )

            SettingsListItem(
                title = stringResource(R.string.title_core_loglevel),
                entries = coreLogLevelEntries,
                values = coreLogLevelValues,
                currentValue = coreLogLevel.value,
                onValueChange = { coreLogLevel.value = it }
            )

            SettingsListItem(
                title = stringResource(R.string.title_outbound_domain_resolve_method),
                entries = outboundResolveMethodEntries,
                values = outboundResolveMethodValues,
                currentValue = outboundResolveMethod.value,
                onValueChange = { outboundResolveMethod.value = it }
            )
        }

        CollapsiblePreferenceGroupHeader(
            title = stringResource(R.string.title_mux_settings),
            expanded = muxSettingsExpanded.value,
            onToggle = { muxSettingsExpanded.value = it }
        )

        // The concurrency fields can be changed only with mux on, and they store raw text.
        // SettingsScreen parses the XUDP value again on each recomposition.
        if (muxSettingsExpanded.value) {
            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_mux_enabled),
                summary = stringResource(R.string.summary_pref_mux_enabled),
                checked = mux.value,
                onCheckedChange = { mux.value = it }
            )

            SettingsEditItem(
                title = stringResource(R.string.title_pref_mux_concurrency),
                value = muxConcurrency.value,
                onValueChange = { muxConcurrency.value = it },
                enabled = mux.value,
                selectAll = true
            )

            SettingsEditItem(
                title = stringResource(R.string.title_pref_mux_xudp_concurrency),
                value = muxXudpConcurrency.value,
                onValueChange = { muxXudpConcurrency.value = it },
                enabled = mux.value,
                selectAll = true
            )

            // Needs mux on and a parsed XUDP concurrency of zero or more. Non-numeric text counts
            // as 8 and keeps the list enabled, while -1 disables it.
            SettingsListItem(
                title = stringResource(R.string.title_pref_mux_xudp_quic),
                entries = muxXudpQuicEntries,
                values = muxXudpQuicValues,
                currentValue = muxXudpQuic.value,
                onValueChange = { muxXudpQuic.value = it },
                enabled = mux.value && muxXudpConcurrencyInt >= 0
            )
        }

        CollapsiblePreferenceGroupHeader(
            title = stringResource(R.string.title_fragment_settings),
            expanded = fragmentSettingsExpanded.value,
            onToggle = { fragmentSettingsExpanded.value = it }
        )

        if (fragmentSettingsExpanded.value) {
            // Every fragment detail below is enabled only while this switch is on.
            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_fragment_enabled),
                checked = fragment.value,
                onCheckedChange = { fragment.value = it }
            )

            SettingsListItem(
                title = stringResource(R.string.title_pref_fragment_packets),
                entries = fragmentPacketsEntries,
                values = fragmentPacketsValues,
                currentValue = fragmentPackets.value,
                onValueChange = { fragmentPackets.value = it },
                enabled = fragment.value
            )

            SettingsEditItem(
                title = stringResource(R.string.title_pref_fragment_length),
                value = fragmentLength.value,
                onValueChange = { fragmentLength.value = it },
                enabled = fragment.value
            )

            SettingsEditItem(
                title = stringResource(R.string.title_pref_fragment_interval),
                value = fragmentInterval.value,
                onValueChange = { fragmentInterval.value = it },
                enabled = fragment.value
            )

            SettingsEditItem(
                title = stringResource(R.string.title_pref_fragment_maxsplit),
                value = fragmentMaxSplit.value,
                onValueChange = { fragmentMaxSplit.value = it },
                enabled = fragment.value,
                selectAll = true
            )
        }

        CollapsiblePreferenceGroupHeader(
            title = stringResource(R.string.title_observatory_settings),
            expanded = observatorySettingsExpanded.value,
            onToggle = { observatorySettingsExpanded.value = it }
        )

        if (observatorySettingsExpanded.value) {
            // Input goes through viewModel.validateObservatoryDuration, and only a non-null result
            // is stored. The stored text is the validator's result, not the raw input, so it can
            // differ from what was typed. A null result leaves the previous value in place.
            SettingsEditItem(
                title = stringResource(R.string.title_pref_observatory_least_ping_interval),
                value = observatoryLeastPingInterval.value,
                onValueChange = { inputValue ->
                    val validated = viewModel.validateObservatoryDuration(inputValue)
                    if (validated != null) {
                        observatoryLeastPingInterval.value = validated
                    }
                }
            )

            // Uses the same duration validation and null rule as the least-ping interval.
            SettingsEditItem(
                title = stringResource(R.string.title_pref_observatory_least_load_interval),
                value = observatoryLeastLoadInterval.value,
                onValueChange = { inputValue ->
                    val validated = viewModel.validateObservatoryDuration(inputValue)
                    if (validated != null) {
                        observatoryLeastLoadInterval.value = validated
                    }
                }
            )

            SettingsListItem(
                title = stringResource(R.string.title_pref_observatory_least_load_method),
                entries = observatoryLeastLoadMethodEntries,
                values = observatoryLeastLoadMethodValues,
                currentValue = observatoryLeastLoadMethod.value,
                onValueChange = { observatoryLeastLoadMethod.value = it }
            )

            // Uses the sampling validator instead of the duration one, with the same rule that a
            // null result discards the edit.
            SettingsEditItem(
                title = stringResource(R.string.title_pref_observatory_least_load_sampling),
                value = observatoryLeastLoadSampling.value,
                onValueChange = { inputValue ->
                    val validated = viewModel.validateObservatorySampling(inputValue)
                    if (validated != null) {
                        observatoryLeastLoadSampling.value = validated
                    }
                },
                selectAll = true
            )

            // The timeout is validated as a duration, like the two interval fields.
            SettingsEditItem(
                title = stringResource(R.string.title_pref_observatory_least_load_timeout),
                value = observatoryLeastLoadTimeout.value,
                onValueChange = { inputValue ->
                    val validated = viewModel.validateObservatoryDuration(inputValue)
                    if (validated != null) {
                        observatoryLeastLoadTimeout.value = validated
                    }
                }
            )
        }

        CollapsiblePreferenceGroupHeader(
            title = stringResource(R.string.title_advanced),
            expanded = advancedSettingsExpanded.value,
            onToggle = { advancedSettingsExpanded.value = it }
        )

        if (advancedSettingsExpanded.value) {
            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_is_booted),
                summary = stringResource(R.string.summary_pref_is_booted),
                checked = isBooted.value,
                onCheckedChange = { isBooted.value = it }
            )

            // Shown only when the view model reports the system VPN settings screen as available.
            // The click callback comes from the activity, which starts
            // Settings.ACTION_VPN_SETTINGS.
            if (systemVpnSettingsAvailable.value) {
                SettingsMenuItem(
                    title = stringResource(R.string.title_system_vpn_settings),
                    summary = stringResource(R.string.summary_system_vpn_settings),
                    onClick = onOpenSystemVpnSettings
                )
            }

            SettingsEditItem(
                title = stringResource(R.string.title_pref_delay_test_url),
                value = delayTestUrl.value,
                onValueChange = { delayTestUrl.value = it }
            )

            SettingsEditItem(
                title = stringResource(R.string.title_pref_real_ping_concurrency),
                value = realPingConcurrency.value,
                onValueChange = { realPingConcurrency.value = it },
                selectAll = true
            )

            SettingsEditItem(
                title = stringResource(R.string.title_pref_ip_api_url),
                value = ipApiUrl.value,
                onValueChange = { ipApiUrl.value = it }
            )
        }

        CollapsiblePreferenceGroupHeader(
            title = stringResource(R.string.title_mode_settings),
            expanded = modeSettingsExpanded.value,
            onToggle = { modeSettingsExpanded.value = it }
        )

        if (modeSettingsExpanded.value) {
            // Changing the mode recomposes SettingsScreen, which recomputes isVpn, hevTunEnabled
            // and the proxy flags. The VPN-group and proxy items then change their enabled state
            // right away.
            SettingsListItem(
                title = stringResource(R.string.title_mode),
                entries = modeEntries,
                values = modeValues,
                currentValue = mode.value,
                onValueChange = { mode.value = it }
            )

            // Calls onShowModeHelp, which the activity implements as a platform AlertDialog.
            SettingsMenuItem(
                title = stringResource(R.string.title_mode_help),
                onClick = onShowModeHelp
            )

            // Root 模式开关：开启前需先获得 root 权限
            SettingsSwitchItem(
                title = stringResource(R.string.title_root_mode_enabled),
                summary = stringResource(R.string.summary_root_mode_enabled),
                checked = enableRootMode.value,
                onCheckedChange = { newValue ->
                    if (newValue && !RootManager.cachedRoot()) {
                        // When root is not cached yet, the switch does not change here. The view
                        // model checks or requests root, and its callback sets the flag to true,
                        // so the switch stays off unless that callback runs. Turning the switch
                        // off, or on with root already cached, writes the flag directly.
                        viewModel.checkAndRequestRoot {
                            enableRootMode.value = true
                        }
                    } else {
                        enableRootMode.value = newValue
                    }
                }
            )

            SettingsSwitchItem(
                title = stringResource(R.string.title_root_lan_sharing),
                summary = stringResource(R.string.summary_root_lan_sharing),
                checked = lanSharing.value,
                onCheckedChange = { newValue ->
                    if (newValue && !RootManager.cachedRoot()) {
                        // LAN sharing uses the same root gate as root mode but does not read
                        // enableRootMode, so it can be switched on while root mode is off.
                        viewModel.checkAndRequestRoot {
                            lanSharing.value = true
                        }
                    } else {
                        lanSharing.value = newValue
                    }
                }
            )
        }

        // The 24 dp of trailing space plus NavigationBarsSpacer keep the last item clear of the
        // navigation bar, because the Scaffold was given zero insets.
        Spacer(modifier = Modifier.height(24.dp))
        NavigationBarsSpacer()
    }
}

/** Shows [SettingsScreen]; started by explicit intent only. */
class SettingsActivity : ComponentActivity() {
    /**
     * viewModels() creates the view model lazily on first access and scopes it to this activity,
     * so the same instance survives configuration changes.
     */
    private val viewModel: SettingsViewModel by viewModels()

    override fun attachBaseContext(newBase: Context) {
        // AppLocaleManager.attach wraps the incoming context before super receives it. The
        // activity's resources, including the stringResource lookups in the screen, then come from
        // that wrapped context.
        super.attachBaseContext(AppLocaleManager.attach(this, newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // darkTheme is read from ThemeManager each time this content composes. SettingsScreen
            // calls ThemeManager.setThemeMode and setDynamicColorEnabled when the user changes
            // those settings.
            NkVpnTheme(darkTheme = ThemeManager.isDarkTheme()) {
                // The callbacks close over the activity. Back calls finish(), and mode help builds
                // an AlertDialog whose OK button has no listener, so it only dismisses the dialog.
                // The system VPN entry starts the platform VPN settings activity.
                SettingsScreen(
                    viewModel = viewModel,
                    onBackClick = { finish() },
                    onModeHelpClicked = {
                        AlertDialog.Builder(this).setTitle(R.string.title_mode_help).setMessage(R.string.mode_help_message)
                            .setPositiveButton(android.R.string.ok, null).show()
                    },
                    onSystemVpnSettingsClicked = { startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) },
                )
            }
        }
    }
}
