package com.belvetec.ang.ui.settings

import android.os.Build
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.compose.ThemeManager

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
    // rememberScrollState is saveable, so the scroll position survives recreation along with the
    // section states.
    val scrollState = rememberScrollState()
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so these
    // values can lag until the screen is visible again.
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val systemVpnSettingsAvailable by viewModel.systemVpnSettingsAvailable.collectAsStateWithLifecycle()

    // rememberSaveable keeps each section's open or closed state across configuration changes and
    // activity recreation. Mux, fragment and observatory start collapsed; the other sections start
    // open.
    val uiSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    val vpnSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    val coreSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    val muxSettingsExpanded = rememberSaveable { mutableStateOf(false) }
    val fragmentSettingsExpanded = rememberSaveable { mutableStateOf(false) }
    val observatorySettingsExpanded = rememberSaveable { mutableStateOf(false) }
    val advancedSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    val modeSettingsExpanded = rememberSaveable { mutableStateOf(true) }

    // These strings are the stored preference keys, so renaming one orphans the saved value. Each
    // default applies only while its key has never been written.
    val localDns = MmkvManager.rememberMmkvBool("pref_local_dns_enabled", false)
    val fakeDns = MmkvManager.rememberMmkvBool("pref_fake_dns_enabled", false)
    val appendHttpProxy = MmkvManager.rememberMmkvBool("pref_append_http_proxy", false)
    val vpnDns = MmkvManager.rememberMmkvString("pref_vpn_dns", "")
    val vpnBypassLan = MmkvManager.rememberMmkvString("pref_vpn_bypass_lan", "1")
    val vpnInterfaceAddress = MmkvManager.rememberMmkvString("pref_vpn_interface_address_config_index", "0")
    val vpnMtu = MmkvManager.rememberMmkvString("pref_vpn_mtu", "")

    val mux = MmkvManager.rememberMmkvBool("pref_mux_enabled", false)
    val muxConcurrency = MmkvManager.rememberMmkvString("pref_mux_concurrency", "8")
    val muxXudpConcurrency = MmkvManager.rememberMmkvString("pref_mux_xudp_concurrency", "8")
    val muxXudpQuic = MmkvManager.rememberMmkvString("pref_mux_xudp_quic", "reject")
    val fragment = MmkvManager.rememberMmkvBool("pref_fragment_enabled", false)
    val fragmentPackets = MmkvManager.rememberMmkvString("pref_fragment_packets", "tlshello")
    val fragmentLength = MmkvManager.rememberMmkvString("pref_fragment_length", "50-100")
    val fragmentInterval = MmkvManager.rememberMmkvString("pref_fragment_interval", "10-20")
    val fragmentMaxSplit = MmkvManager.rememberMmkvString("pref_fragment_maxsplit", "10")
    val observatoryLeastPingInterval = MmkvManager.rememberMmkvString("pref_observatory_least_ping_interval", "3m")
    val observatoryLeastLoadInterval = MmkvManager.rememberMmkvString("pref_observatory_least_load_interval", "5m")
    val observatoryLeastLoadMethod = MmkvManager.rememberMmkvString("pref_observatory_least_load_method", "HEAD")
    val observatoryLeastLoadSampling = MmkvManager.rememberMmkvString("pref_observatory_least_load_sampling", "2")
    val observatoryLeastLoadTimeout = MmkvManager.rememberMmkvString("pref_observatory_least_load_timeout", "30s")

    val mode = MmkvManager.rememberMmkvString("pref_mode", "VPN")
    val enableRootMode = MmkvManager.rememberMmkvBool("pref_root_mode_enabled", false)
    val lanSharing = MmkvManager.rememberMmkvBool("pref_root_lan_sharing", false)
    val hevTunLogLevel = MmkvManager.rememberMmkvString("pref_hev_tunnel_loglevel", "warn")
    val hevTunRwTimeout = MmkvManager.rememberMmkvString("pref_hev_tunnel_rw_timeout_v2", "")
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
    // Read once when the screen enters composition, not bound through rememberMmkvString like the
    // other settings. A null result from storage falls back to "auto".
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

    // Every mode value other than the exact string "VPN" counts as not VPN, so the hev-tunnel and
    // forced-proxy flags below stay false for any other mode.
    val isVpn = readMode(mode) == "VPN"
    // The hev tunnel counts as enabled only in VPN mode; in any other mode the stored
    // pref_use_hev_tunnel_v2 flag is ignored here.
    val hevTunEnabled = isVpn && readUseHevTun(useHevTun)
    // While the hev tunnel is enabled the local proxy is required, so it is forced on regardless
    // of the user's own switch.
    val localProxyForced = hevTunEnabled
    // True if the user turned the local proxy on or it is forced. For example, VPN mode with the
    // hev tunnel on and pref_enable_local_proxy off still gives true.
    val effectiveLocalProxy = readEnableLocalProxy(enableLocalProxy) || localProxyForced
    // An empty or non-numeric stored value falls back to 8, so the section always receives an Int.
    // For example, "" or "abc" gives 8, and "16" gives 16.
    val muxXudpConcurrencyInt = readMuxXudpConcurrency(muxXudpConcurrency).toIntOrNull() ?: "8".toInt()

    // VERSION_CODES.S is API 31, the first level where dynamic color is offered here.
    val dynamicColorSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    // Keyed on a value that is fixed for the process, so this runs once each time the screen
    // enters composition.
    LaunchedEffect(dynamicColorSupported) {
        // Below API 31 a stored true for dynamic color is reset. Both the stored flag and the live
        // theme are switched off, so they stay in agreement.
        if (!dynamicColorSupported && readDynamicColor(dynamicColor)) {
            writeDynamicColor(dynamicColor, false)
            ThemeManager.setDynamicColorEnabled(false)
        }
    }

    // Each entries list pairs by index with its values list: the label at position i stands for
    // the stored value at position i. The two arrays in each pair must keep the same length and
    // order.
    val languageEntries = stringArrayResource(R.array.language_select).toList()
    val languageValues = stringArrayResource(R.array.language_select_value).toList()
    val uiModeNightEntries = stringArrayResource(R.array.ui_mode_night).toList()
    val uiModeNightValues = stringArrayResource(R.array.ui_mode_night_value).toList()
    val bypassLanEntries = stringArrayResource(R.array.vpn_bypass_lan).toList()
    val bypassLanValues = stringArrayResource(R.array.vpn_bypass_lan_value).toList()
    val interfaceAddrEntries = stringArrayResource(R.array.vpn_interface_address).toList()
    val interfaceAddrValues = stringArrayResource(R.array.vpn_interface_address_value).toList()
    val hevLogEntries = stringArrayResource(R.array.hev_tunnel_loglevel).toList()
    // Labels and values come from the same array, so the stored value is the shown text itself.
    val hevLogValues = stringArrayResource(R.array.hev_tunnel_loglevel).toList()
    val coreLogLevelEntries = stringArrayResource(R.array.core_loglevel).toList()
    // Same array for labels and values, so the stored log level equals the label text.
    val coreLogLevelValues = stringArrayResource(R.array.core_loglevel).toList()
    val outboundResolveEntries = stringArrayResource(R.array.outbound_domain_resolve_method).toList()
    val outboundResolveValues = stringArrayResource(R.array.outbound_domain_resolve_method_value).toList()
    val xudpQuicEntries = stringArrayResource(R.array.mux_xudp_quic_entries).toList()
    val xudpQuicValues = stringArrayResource(R.array.mux_xudp_quic_value).toList()
    val fragmentPacketsEntries = stringArrayResource(R.array.fragment_packets).toList()
    // Same array for labels and values, so the stored packet type equals the label text.
    val fragmentPacketsValues = stringArrayResource(R.array.fragment_packets).toList()
    val observatoryLeastLoadMethodEntries = stringArrayResource(R.array.observatory_least_load_method).toList()
    // Same array for labels and values, so the stored method name equals the label text.
    val observatoryLeastLoadMethodValues = stringArrayResource(R.array.observatory_least_load_method).toList()
    val modeEntries = stringArrayResource(R.array.mode_entries).toList()
    val modeValues = stringArrayResource(R.array.mode_value).toList()

    // All-zero insets stop the Scaffold from adding system-bar padding, so paddingValues carries
    // only the top bar's height.
    val insets = WindowInsets(0, 0, 0, 0)
    Scaffold(
        topBar = { settingsTopBar(onBackClick, isLoading) },
        contentWindowInsets = insets
    ) { paddingValues ->
        settingsContent(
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
            bypassLanEntries = bypassLanEntries,
            bypassLanValues = bypassLanValues,
            vpnBypassLan = vpnBypassLan,
            interfaceAddrEntries = interfaceAddrEntries,
            interfaceAddrValues = interfaceAddrValues,
            vpnInterfaceAddress = vpnInterfaceAddress,
            vpnMtu = vpnMtu,
            useHevTun = useHevTun,
            enableLocalProxy = enableLocalProxy,
            hevTunEnabled = hevTunEnabled,
            hevLogEntries = hevLogEntries,
            hevLogValues = hevLogValues,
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
            outboundResolveEntries = outboundResolveEntries,
            outboundResolveValues = outboundResolveValues,
            outboundResolveMethod = outboundResolveMethod,
            muxSettingsExpanded = muxSettingsExpanded,
            mux = mux,
            muxConcurrency = muxConcurrency,
            muxXudpConcurrency = muxXudpConcurrency,
            muxXudpConcurrencyInt = muxXudpConcurrencyInt,
            xudpQuicEntries = xudpQuicEntries,
            xudpQuicValues = xudpQuicValues,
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
            onSystemVpnSettingsClicked = onSystemVpnSettingsClicked,
            delayTestUrl = delayTestUrl,
            realPingConcurrency = realPingConcurrency,
            ipApiUrl = ipApiUrl,
            modeSettingsExpanded = modeSettingsExpanded,
            modeEntries = modeEntries,
            modeValues = modeValues,
            mode = mode,
            onModeHelpClicked = onModeHelpClicked,
            enableRootMode = enableRootMode,
            lanSharing = lanSharing,
            language = language,
            systemVpnSettingsAvailable = systemVpnSettingsAvailable,
            paddingValues = paddingValues
        )
    }
}

/**
 * Settings topBar
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun settingsTopBar(
    onBackClick: () -> Unit,
    isLoading: Boolean
) {
    MediumTopAppBar(
        title = {
            Text(
                text = stringResource(R.string.title_settings),
                fontWeight = FontWeight.SemiBold
            )
        },
        navigationIcon = {
            IconButton(onClick = onBackClick) {
                // The auto-mirrored arrow flips in right-to-left layouts, so "back" keeps pointing
                // toward the leading edge.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.menu_item_back)
                )
            }
        }
    )

    // Shown only while the view model reports loading. It is emitted in the same top-bar slot as
    // the app bar rather than in the scrolling content.
    if (isLoading) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}
