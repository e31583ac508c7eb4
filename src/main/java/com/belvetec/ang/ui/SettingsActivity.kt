/*
 * Builds the settings screen in Compose and the activity that hosts it. Each option is a local
 * variable delegated to MmkvManager under its preference key and default, and every control writes
 * straight back through that delegate. Derived flags such as isVpn, hevTunEnabled and
 * effectiveLocalProxy are recomputed on each recomposition and decide which controls are enabled,
 * so a change to mode, the hev tunnel or the local proxy switch immediately greys out or enables
 * the dependent rows. Root-only switches and observatory fields go through SettingsViewModel
 * before they are stored, and SettingsActivity supplies the locale-wrapped context, the theme and
 * the back and help callbacks.
 */
package com.belvetec.ang.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.compose.AppTopBar
import com.belvetec.ang.compose.PreferenceGroupHeader
import com.belvetec.ang.compose.SettingsEditItem
import com.belvetec.ang.compose.SettingsListItem
import com.belvetec.ang.compose.SettingsMenuItem
import com.belvetec.ang.compose.SettingsSwitchItem
import com.belvetec.ang.compose.ThemeManager
import com.belvetec.ang.compose.verticalScrollbar
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.MatomoTracker
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.root.RootManager
import com.belvetec.ang.ui.compose.NkVpnTheme
import com.belvetec.ang.viewmodel.SettingsViewModel

@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onBackClick: () -> Unit,
    onModeHelpClicked: () -> Unit
) {
    // One scroll state feeds both verticalScrollbar and verticalScroll below, so the drawn bar
    // tracks the same offset the column is actually scrolled to.
    val scrollState = rememberScrollState()
    // Collected with lifecycle awareness so the flow is not read while the screen is stopped; the
    // value only drives the loading indicator in the top bar.
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()

    // === MMKV 布尔/字符串 ===
    var localDns by MmkvManager.rememberMmkvBool("pref_local_dns_enabled", false)
    // Fake DNS is only editable while localDns is on; see the VPN section.
    var fakeDns by MmkvManager.rememberMmkvBool("pref_fake_dns_enabled", false)
    var appendHttpProxy by MmkvManager.rememberMmkvBool("pref_append_http_proxy", false)
    // Empty by default; this field is only editable when local DNS is off, so the two settings are
    // offered as alternatives.
    var vpnDns by MmkvManager.rememberMmkvString("pref_vpn_dns", "")
    // List-backed settings store the chosen value string, not the label, so the default "0" must
    // match an entry of the matching value array.
    var vpnBypassLan by MmkvManager.rememberMmkvString("pref_vpn_bypass_lan", "0")
    // Stored under an index-named key, but the value is whatever string the
    // vpn_interface_address_value array holds for the picked row.
    var vpnInterfaceAddress by MmkvManager.rememberMmkvString("pref_vpn_interface_address_config_index", "0")
    var vpnMtu by MmkvManager.rememberMmkvString("pref_vpn_mtu", "")
    var mux by MmkvManager.rememberMmkvBool("pref_mux_enabled", false)
    // Numeric settings are kept as strings because the edit fields produce text; a value that does
    // not parse is only handled where it is read.
    var muxConcurrency by MmkvManager.rememberMmkvString("pref_mux_concurrency", "8")
    var muxXudpConcurrency by MmkvManager.rememberMmkvString("pref_mux_xudp_concurrency", "8")
    // Default "reject" must be one of the mux_xudp_quic_value strings for the list to show a
    // selection.
    var muxXudpQuic by MmkvManager.rememberMmkvString("pref_mux_xudp_quic", "reject")
    var fragment by MmkvManager.rememberMmkvBool("pref_fragment_enabled", false)
    // Fragment defaults are strings in the forms "50-100" for ranges and "10" for the split count;
    // they are edited as free text.
    var fragmentPackets by MmkvManager.rememberMmkvString("pref_fragment_packets", "tlshello")
    var fragmentLength by MmkvManager.rememberMmkvString("pref_fragment_length", "50-100")
    var fragmentInterval by MmkvManager.rememberMmkvString("pref_fragment_interval", "10-20")
    var fragmentMaxSplit by MmkvManager.rememberMmkvString("pref_fragment_maxsplit", "10")

    // Durations keep their unit suffix, for example "3m" or "30s", and are only replaced after the
    // view model validates new input.
    var observatoryLeastPingInterval by MmkvManager.rememberMmkvString("pref_observatory_least_ping_interval", "3m")
    var observatoryLeastLoadInterval by MmkvManager.rememberMmkvString("pref_observatory_least_load_interval", "5m")
    var observatoryLeastLoadMethod by MmkvManager.rememberMmkvString("pref_observatory_least_load_method", "HEAD")
    var observatoryLeastLoadSampling by MmkvManager.rememberMmkvString("pref_observatory_least_load_sampling", "2")
    var observatoryLeastLoadTimeout by MmkvManager.rememberMmkvString("pref_observatory_least_load_timeout", "30s")

    // The exact string "VPN" is what turns the VPN section on; any other stored mode disables it.
    var mode by MmkvManager.rememberMmkvString("pref_mode", "VPN")
    var enableRootMode by MmkvManager.rememberMmkvBool("pref_root_mode_enabled", false)
    var lanSharing by MmkvManager.rememberMmkvBool("pref_root_lan_sharing", false)
    var hevTunLogLevel by MmkvManager.rememberMmkvString("pref_hev_tunnel_loglevel", "warn")
    // Empty default means no timeout has been entered; the field only accepts input while the hev
    // tunnel is effectively on.
    var hevTunRwTimeout by MmkvManager.rememberMmkvString("pref_hev_tunnel_rw_timeout_v2", "")
    // Defaults to true, so in VPN mode the local proxy is treated as on until the user turns the
    // tunnel off.
    var useHevTun by MmkvManager.rememberMmkvBool("pref_use_hev_tunnel_v2", true)
    var enableLocalProxy by MmkvManager.rememberMmkvBool("pref_enable_local_proxy", true)
    var socksPort by MmkvManager.rememberMmkvString("pref_socks_port", "")
    var dynamicSocksPort by MmkvManager.rememberMmkvBool("pref_dynamic_socks_port", false)
    var socksUsername by MmkvManager.rememberMmkvString("pref_socks_username", "")
    // Shown masked in its edit field through isPassword.
    var socksPassword by MmkvManager.rememberMmkvString("pref_socks_password", "")
    var socksEnableUdp by MmkvManager.rememberMmkvBool("pref_socks_enable_udp", false)
    var proxySharing by MmkvManager.rememberMmkvBool("pref_proxy_sharing_enabled", false)

    var speedEnabled by MmkvManager.rememberMmkvBool("pref_speed_enabled", false)
    var confirmRemove by MmkvManager.rememberMmkvBool("pref_confirm_remove", false)
    var startScanImmediate by MmkvManager.rememberMmkvBool("pref_start_scan_immediate", false)
    var doubleColumnDisplay by MmkvManager.rememberMmkvBool("pref_double_column_display", false)
    var groupAllDisplay by MmkvManager.rememberMmkvBool("pref_group_all_display", false)
    // Default "auto" must match an entry of language_select_value.
    var language by MmkvManager.rememberMmkvString("pref_language", "auto")
    // Besides being stored, changes are pushed to ThemeManager so the theme updates without a
    // restart.
    var uiModeNight by MmkvManager.rememberMmkvString("pref_ui_mode_night", "0")

    var ipv6Enabled by MmkvManager.rememberMmkvBool("pref_ipv6_enabled", false)
    var preferIpv6 by MmkvManager.rememberMmkvBool("pref_prefer_ipv6", false)
    var sniffingEnabled by MmkvManager.rememberMmkvBool("pref_sniffing_enabled", true)
    var routeOnlyEnabled by MmkvManager.rememberMmkvBool("pref_route_only_enabled", false)
    var remoteDns by MmkvManager.rememberMmkvString("pref_remote_dns", "")
    var domesticDns by MmkvManager.rememberMmkvString("pref_domestic_dns", "")
    var dnsHosts by MmkvManager.rememberMmkvString("pref_dns_hosts", "")
    var coreLogLevel by MmkvManager.rememberMmkvString("pref_core_loglevel", "warning")
    var outboundResolveMethod by MmkvManager.rememberMmkvString("pref_outbound_domain_resolve_method", "0")
    // Plain stored flag; this screen only reads and writes it.
    var isBooted by MmkvManager.rememberMmkvBool("pref_is_booted", false)

    var autoRemoveInvalidAfterTest by MmkvManager.rememberMmkvBool("pref_auto_remove_invalid_after_test", false)
    var autoSortAfterTest by MmkvManager.rememberMmkvBool("pref_auto_sort_after_test", false)
    var delayTestUrl by MmkvManager.rememberMmkvString("pref_delay_test_url", "")
    // Default concurrency of 16 kept as text like the other numeric fields.
    var realPingConcurrency by MmkvManager.rememberMmkvString("pref_real_ping_concurrency", "16")
    var ipApiUrl by MmkvManager.rememberMmkvString("pref_ip_api_url", "")

    // Case-sensitive comparison: "vpn" would count as not VPN and disable every VPN-only control.
    val isVpn = mode == "VPN"
    // The hev tunnel only counts when VPN mode is active, so a stored useHevTun = true has no
    // effect in other modes.
    val hevTunEnabled = isVpn && useHevTun
    // The hev tunnel needs the local proxy, so it counts as enabled while the tunnel is on
    val effectiveLocalProxy = enableLocalProxy || hevTunEnabled
    // Unparseable input falls back to 8: "" gives 8, "abc" gives 8, "-1" gives -1, which disables
    // the QUIC list below.
    val muxXudpConcurrencyInt = muxXudpConcurrency.toIntOrNull() ?: 8

    // Each Entries list holds the labels and each Values list the stored strings, passed together
    // to the same SettingsListItem; the two arrays of a pair have to line up position by position.
    val languageEntries = stringArrayResource(R.array.language_select).toList()
    val languageValues = stringArrayResource(R.array.language_select_value).toList()
    val uiModeNightEntries = stringArrayResource(R.array.ui_mode_night).toList()
    val uiModeNightValues = stringArrayResource(R.array.ui_mode_night_value).toList()
    val bypassLanEntries = stringArrayResource(R.array.vpn_bypass_lan).toList()
    val bypassLanValues = stringArrayResource(R.array.vpn_bypass_lan_value).toList()
    val interfaceAddrEntries = stringArrayResource(R.array.vpn_interface_address).toList()
    val interfaceAddrValues = stringArrayResource(R.array.vpn_interface_address_value).toList()
    val hevLogEntries = stringArrayResource(R.array.hev_tunnel_loglevel).toList()
    // The same array is used as labels and values, so the stored log level is exactly the text
    // shown in the list.
    val hevLogValues = stringArrayResource(R.array.hev_tunnel_loglevel).toList()
    val coreLogLevelEntries = stringArrayResource(R.array.core_loglevel).toList()
    // Core log level labels double as stored values, as with the hev tunnel level.
    val coreLogLevelValues = stringArrayResource(R.array.core_loglevel).toList()
    val outboundResolveEntries = stringArrayResource(R.array.outbound_domain_resolve_method).toList()
    val outboundResolveValues = stringArrayResource(R.array.outbound_domain_resolve_method_value).toList()
    val xudpQuicEntries = stringArrayResource(R.array.mux_xudp_quic_entries).toList()
    val xudpQuicValues = stringArrayResource(R.array.mux_xudp_quic_value).toList()
    val fragmentPacketsEntries = stringArrayResource(R.array.fragment_packets).toList()
    // Fragment packet labels double as stored values, so the default "tlshello" must appear in
    // that array.
    val fragmentPacketsValues = stringArrayResource(R.array.fragment_packets).toList()
    val observatoryLeastLoadMethodEntries = stringArrayResource(R.array.observatory_least_load_method).toList()
    // Method labels such as the default "HEAD" are stored unchanged.
    val observatoryLeastLoadMethodValues = stringArrayResource(R.array.observatory_least_load_method).toList()
    val modeEntries = stringArrayResource(R.array.mode_entries).toList()
    val modeValues = stringArrayResource(R.array.mode_value).toList()

    // The top bar shows the back action and the loading state; the content column takes
    // innerPadding so it is not drawn under the bar.
    Scaffold(
        topBar = {
            AppTopBar(stringResource(R.string.title_settings), onBackClick, isLoading)
        },
        contentWindowInsets = ScaffoldDefaults.contentWindowInsets
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScrollbar(scrollState)
                .verticalScroll(scrollState)
        ) {
            // ========== UI 设置 ==========
            PreferenceGroupHeader(title = stringResource(R.string.title_ui_settings))
            // Switches here write the new value straight into the stored preference with no side
            // effect.
            SettingsSwitchItem(title = stringResource(R.string.title_pref_speed_enabled), subtitle = stringResource(R.string.summary_pref_speed_enabled), checked = speedEnabled, onCheckedChange = { speedEnabled = it })
            SettingsSwitchItem(title = stringResource(R.string.title_pref_confirm_remove), subtitle = stringResource(R.string.summary_pref_confirm_remove), checked = confirmRemove, onCheckedChange = { confirmRemove = it })
            SettingsSwitchItem(title = stringResource(R.string.title_pref_start_scan_immediate), subtitle = stringResource(R.string.summary_pref_start_scan_immediate), checked = startScanImmediate, onCheckedChange = { startScanImmediate = it })
            // The value is stored first and then makeSetupGroupTab is called, so the rebuild sees
            // the new setting; swapping the order would rebuild with the old one.
            SettingsSwitchItem(title = stringResource(R.string.title_pref_double_column_display), subtitle = stringResource(R.string.summary_pref_double_column_display), checked = doubleColumnDisplay, onCheckedChange = { doubleColumnDisplay = it; SettingsChangeManager.makeSetupGroupTab() })
            // Same store-then-rebuild order as double column display.
            SettingsSwitchItem(title = stringResource(R.string.title_pref_group_all_display), subtitle = stringResource(R.string.summary_pref_group_all_display), checked = groupAllDisplay, onCheckedChange = { groupAllDisplay = it; SettingsChangeManager.makeSetupGroupTab() })
            // A tracking event is sent, then the new language value is stored.
            SettingsListItem(title = stringResource(R.string.title_language), entries = languageEntries, entryValues = languageValues, selectedValue = language, onValueChange = { MatomoTracker.track("v2NG_设置 - 切换语言"); language = it })
            // Order: track, store, then apply through ThemeManager.setThemeMode with the raw value
            // string.
            SettingsListItem(title = stringResource(R.string.title_pref_ui_mode_night), entries = uiModeNightEntries, entryValues = uiModeNightValues, selectedValue = uiModeNight, onValueChange = { MatomoTracker.track("v2NG_设置 - 切换深色模式"); uiModeNight = it; ThemeManager.setThemeMode(it) })

            // ========== VPN 设置（仅 VPN 模式） ==========
            PreferenceGroupHeader(title = stringResource(R.string.title_vpn_settings))
            // VPN-only rows are disabled outside VPN mode but keep their stored values.
            SettingsSwitchItem(title = stringResource(R.string.title_pref_ipv6_enabled), subtitle = stringResource(R.string.summary_pref_ipv6_enabled), checked = ipv6Enabled, onCheckedChange = { ipv6Enabled = it }, enabled = isVpn)
            // Needs both VPN mode and IPv6; turning IPv6 off greys this out without clearing
            // preferIpv6.
            SettingsSwitchItem(title = stringResource(R.string.title_pref_prefer_ipv6), subtitle = stringResource(R.string.summary_pref_prefer_ipv6), checked = preferIpv6, onCheckedChange = { preferIpv6 = it }, enabled = isVpn && ipv6Enabled)
            SettingsSwitchItem(title = stringResource(R.string.title_pref_local_dns_enabled), subtitle = stringResource(R.string.summary_pref_local_dns_enabled), checked = localDns, onCheckedChange = { MatomoTracker.track("v2NG_设置 - 切换本地DNS"); localDns = it }, enabled = isVpn)
            // Only editable while local DNS is on, for example with mode "VPN", localDns true
            // gives enabled true.
            SettingsSwitchItem(title = stringResource(R.string.title_pref_fake_dns_enabled), subtitle = stringResource(R.string.summary_pref_fake_dns_enabled), checked = fakeDns, onCheckedChange = { MatomoTracker.track("v2NG_设置 - 切换虚拟DNS"); fakeDns = it }, enabled = isVpn && localDns)
            // The inverse of the fake DNS condition: with local DNS on, this field is locked and
            // fake DNS is editable.
            SettingsEditItem(title = stringResource(R.string.title_pref_vpn_dns), value = vpnDns, onValueChange = { vpnDns = it }, enabled = isVpn && !localDns)
            // Uses effectiveLocalProxy, so with the hev tunnel on in VPN mode this stays editable
            // even if the local proxy switch was stored as off.
            SettingsSwitchItem(title = stringResource(R.string.title_pref_append_http_proxy), subtitle = stringResource(R.string.summary_pref_append_http_proxy), checked = appendHttpProxy, onCheckedChange = { appendHttpProxy = it }, enabled = isVpn && effectiveLocalProxy)
            SettingsListItem(title = stringResource(R.string.title_pref_vpn_bypass_lan), entries = bypassLanEntries, entryValues = bypassLanValues, selectedValue = vpnBypassLan, onValueChange = { vpnBypassLan = it }, enabled = isVpn)
            SettingsListItem(title = stringResource(R.string.title_pref_vpn_interface_address), entries = interfaceAddrEntries, entryValues = interfaceAddrValues, selectedValue = vpnInterfaceAddress, onValueChange = { vpnInterfaceAddress = it }, enabled = isVpn)
            // isNumberInput only affects the input kind; the MTU is still stored as a string and
            // may be empty.
            SettingsEditItem(title = stringResource(R.string.title_pref_vpn_mtu), value = vpnMtu, onValueChange = { vpnMtu = it }, enabled = isVpn, isNumberInput = true)
            // Turning the tunnel on also forces the local proxy on; turning it off leaves the
            // local proxy as it was.
            SettingsSwitchItem(title = stringResource(R.string.title_pref_use_hev_tunnel), subtitle = stringResource(R.string.summary_pref_use_hev_tunnel), checked = useHevTun, onCheckedChange = { useHevTun = it; if (it && !enableLocalProxy) enableLocalProxy = true }, enabled = isVpn)
            // Both hev tunnel options need VPN mode and the tunnel switch on.
            SettingsListItem(title = stringResource(R.string.title_pref_hev_tunnel_loglevel), entries = hevLogEntries, entryValues = hevLogValues, selectedValue = hevTunLogLevel, onValueChange = { hevTunLogLevel = it }, enabled = hevTunEnabled)
            SettingsEditItem(title = stringResource(R.string.title_pref_hev_tunnel_rw_timeout), value = hevTunRwTimeout, onValueChange = { hevTunRwTimeout = it }, enabled = hevTunEnabled, isNumberInput = true)

            // ========== Core 设置 ==========
            PreferenceGroupHeader(title = stringResource(R.string.title_core_settings))
            // Core settings apply in every mode, so most rows here have no enabled condition.
            SettingsSwitchItem(title = stringResource(R.string.title_pref_sniffing_enabled), subtitle = stringResource(R.string.summary_pref_sniffing_enabled), checked = sniffingEnabled, onCheckedChange = { sniffingEnabled = it })
            SettingsSwitchItem(title = stringResource(R.string.title_pref_route_only_enabled), subtitle = stringResource(R.string.summary_pref_route_only_enabled), checked = routeOnlyEnabled, onCheckedChange = { routeOnlyEnabled = it })
            // Locked while the hev tunnel is effectively on, with a matching guard inside the
            // handler; switching the proxy off also clears appendHttpProxy, so that option is
            // never left on without a local proxy.
            SettingsSwitchItem(title = stringResource(R.string.title_pref_enable_local_proxy), subtitle = stringResource(R.string.summary_pref_enable_local_proxy), checked = enableLocalProxy, onCheckedChange = { if (!hevTunEnabled) { enableLocalProxy = it; if (!it && appendHttpProxy) appendHttpProxy = false } }, enabled = !hevTunEnabled)
            // These proxy options depend on effectiveLocalProxy, so they stay enabled while the
            // hev tunnel forces the proxy on.
            SettingsSwitchItem(title = stringResource(R.string.title_pref_proxy_sharing_enabled), subtitle = stringResource(R.string.summary_pref_proxy_sharing_enabled), checked = proxySharing, onCheckedChange = { proxySharing = it }, enabled = effectiveLocalProxy)
            SettingsSwitchItem(title = stringResource(R.string.title_pref_dynamic_socks_port), subtitle = stringResource(R.string.summary_pref_dynamic_socks_port), checked = dynamicSocksPort, onCheckedChange = { dynamicSocksPort = it }, enabled = effectiveLocalProxy)
            // A fixed port is only editable when dynamic port is off; with dynamicSocksPort true
            // the stored port remains but is greyed out.
            SettingsEditItem(title = stringResource(R.string.title_pref_socks_port), value = socksPort, onValueChange = { socksPort = it }, enabled = effectiveLocalProxy && !dynamicSocksPort, isNumberInput = true)
            SettingsEditItem(title = stringResource(R.string.title_pref_socks_username), value = socksUsername, onValueChange = { socksUsername = it }, enabled = effectiveLocalProxy)
            // Masked input; the value is still stored as a plain preference string.
            SettingsEditItem(title = stringResource(R.string.title_pref_socks_password), value = socksPassword, onValueChange = { socksPassword = it }, enabled = effectiveLocalProxy, isPassword = true)
            SettingsSwitchItem(title = stringResource(R.string.title_pref_socks_enable_udp), subtitle = stringResource(R.string.summary_pref_socks_enable_udp), checked = socksEnableUdp, onCheckedChange = { socksEnableUdp = it }, enabled = effectiveLocalProxy)
            // DNS fields are always editable and accept any text.
            SettingsEditItem(title = stringResource(R.string.title_pref_remote_dns), value = remoteDns, onValueChange = { remoteDns = it })
            SettingsEditItem(title = stringResource(R.string.title_pref_domestic_dns), value = domesticDns, onValueChange = { domesticDns = it })
            SettingsEditItem(title = stringResource(R.string.title_pref_dns_hosts), value = dnsHosts, onValueChange = { dnsHosts = it })
            SettingsListItem(title = stringResource(R.string.title_core_loglevel), entries = coreLogLevelEntries, entryValues = coreLogLevelValues, selectedValue = coreLogLevel, onValueChange = { coreLogLevel = it })
            SettingsListItem(title = stringResource(R.string.title_outbound_domain_resolve_method), entries = outboundResolveEntries, entryValues = outboundResolveValues, selectedValue = outboundResolveMethod, onValueChange = { outboundResolveMethod = it })

            // ========== Mux 设置 ==========
            PreferenceGroupHeader(title = stringResource(R.string.title_mux_settings))
            // Mux rows below are gated on this switch.
            SettingsSwitchItem(title = stringResource(R.string.title_pref_mux_enabled), subtitle = stringResource(R.string.summary_pref_mux_enabled), checked = mux, onCheckedChange = { mux = it })
            SettingsEditItem(title = stringResource(R.string.title_pref_mux_concurency), value = muxConcurrency, onValueChange = { muxConcurrency = it }, enabled = mux, isNumberInput = true)
            SettingsEditItem(title = stringResource(R.string.title_pref_mux_xudp_concurency), value = muxXudpConcurrency, onValueChange = { muxXudpConcurrency = it }, enabled = mux, isNumberInput = true)
            // Needs mux on and a parsed XUDP concurrency of at least 0: "8" enables it, "-1"
            // disables it, and unparseable text counts as 8.
            SettingsListItem(title = stringResource(R.string.title_pref_mux_xudp_quic), entries = xudpQuicEntries, entryValues = xudpQuicValues, selectedValue = muxXudpQuic, onValueChange = { muxXudpQuic = it }, enabled = mux && muxXudpConcurrencyInt >= 0)

            // ========== Fragment 设置 ==========
            PreferenceGroupHeader(title = stringResource(R.string.title_fragment_settings))
            // The only switch in this screen given no subtitle.
            SettingsSwitchItem(title = stringResource(R.string.title_pref_fragment_enabled), checked = fragment, onCheckedChange = { fragment = it })
            // All fragment options are greyed out while fragmentation is off, keeping their stored
            // values.
            SettingsListItem(title = stringResource(R.string.title_pref_fragment_packets), entries = fragmentPacketsEntries, entryValues = fragmentPacketsValues, selectedValue = fragmentPackets, onValueChange = { fragmentPackets = it }, enabled = fragment)
            SettingsEditItem(title = stringResource(R.string.title_pref_fragment_length), value = fragmentLength, onValueChange = { fragmentLength = it }, enabled = fragment)
            SettingsEditItem(title = stringResource(R.string.title_pref_fragment_interval), value = fragmentInterval, onValueChange = { fragmentInterval = it }, enabled = fragment)
            // Number keyboard only; no range check happens here.
            SettingsEditItem(title = stringResource(R.string.title_pref_fragment_maxsplit), value = fragmentMaxSplit, onValueChange = { fragmentMaxSplit = it }, enabled = fragment, isNumberInput = true)

            // ========== Observatory 设置 ==========
            PreferenceGroupHeader(title = stringResource(R.string.title_observatory_settings))
            // Input is stored only when validateObservatoryDuration returns a value; a null result
            // drops the edit and the field keeps showing the stored text.
            SettingsEditItem(title = stringResource(R.string.title_pref_observatory_least_ping_interval), value = observatoryLeastPingInterval, onValueChange = { input -> viewModel.validateObservatoryDuration(input)?.let { observatoryLeastPingInterval = it } })
            SettingsEditItem(title = stringResource(R.string.title_pref_observatory_least_load_interval), value = observatoryLeastLoadInterval, onValueChange = { input -> viewModel.validateObservatoryDuration(input)?.let { observatoryLeastLoadInterval = it } })
            SettingsListItem(title = stringResource(R.string.title_pref_observatory_least_load_method), entries = observatoryLeastLoadMethodEntries, entryValues = observatoryLeastLoadMethodValues, selectedValue = observatoryLeastLoadMethod, onValueChange = { observatoryLeastLoadMethod = it })
            // Sampling uses its own validator with the same null-means-reject rule.
            SettingsEditItem(title = stringResource(R.string.title_pref_observatory_least_load_sampling), value = observatoryLeastLoadSampling, onValueChange = { input -> viewModel.validateObservatorySampling(input)?.let { observatoryLeastLoadSampling = it } }, isNumberInput = true)
            // The timeout goes through the same duration validator as the two interval fields.
            SettingsEditItem(title = stringResource(R.string.title_pref_observatory_least_load_timeout), value = observatoryLeastLoadTimeout, onValueChange = { input -> viewModel.validateObservatoryDuration(input)?.let { observatoryLeastLoadTimeout = it } })

            // ========== 高级设置 ==========
            PreferenceGroupHeader(title = stringResource(R.string.title_advanced))
            // Advanced options are stored directly without validation.
            SettingsSwitchItem(title = stringResource(R.string.title_pref_is_booted), subtitle = stringResource(R.string.summary_pref_is_booted), checked = isBooted, onCheckedChange = { isBooted = it })
            SettingsSwitchItem(title = stringResource(R.string.title_pref_auto_remove_invalid_after_test), subtitle = stringResource(R.string.summary_pref_auto_remove_invalid_after_test), checked = autoRemoveInvalidAfterTest, onCheckedChange = { autoRemoveInvalidAfterTest = it })
            SettingsSwitchItem(title = stringResource(R.string.title_pref_auto_sort_after_test), subtitle = stringResource(R.string.summary_pref_auto_sort_after_test), checked = autoSortAfterTest, onCheckedChange = { autoSortAfterTest = it })
            SettingsEditItem(title = stringResource(R.string.title_pref_delay_test_url), value = delayTestUrl, onValueChange = { delayTestUrl = it })
            // Number keyboard only; the concurrency is stored as text.
            SettingsEditItem(title = stringResource(R.string.title_pref_real_ping_concurrency), value = realPingConcurrency, onValueChange = { realPingConcurrency = it }, isNumberInput = true)
            SettingsEditItem(title = stringResource(R.string.title_pref_ip_api_url), value = ipApiUrl, onValueChange = { ipApiUrl = it })

            // ========== 模式选择（末尾） ==========
            PreferenceGroupHeader(title = stringResource(R.string.title_mode_settings))
            // Changing mode recomposes the screen, recomputing isVpn and hevTunEnabled and with
            // them the enabled state of the VPN and proxy rows.
            SettingsListItem(title = stringResource(R.string.title_mode), entries = modeEntries, entryValues = modeValues, selectedValue = mode, onValueChange = { mode = it })
            // The help action is delegated to the caller through onModeHelpClicked.
            SettingsMenuItem(title = stringResource(R.string.title_mode_help), onClick = onModeHelpClicked)
            // Turning on without a cached root grant asks the view model to check or request root;
            // turning off, or turning on with root already cached, stores the value at once.
            SettingsSwitchItem(title = stringResource(R.string.title_root_mode_enabled), subtitle = stringResource(R.string.summary_root_mode_enabled), checked = enableRootMode, onCheckedChange = { newValue ->
                if (newValue && !RootManager.cachedRoot()) {
                    // The switch is only set to true inside the callback, so it stays off unless
                    // checkAndRequestRoot invokes it.
                    viewModel.checkAndRequestRoot { enableRootMode = true }
                } else {
                    enableRootMode = newValue
                }
            })
            // LAN sharing follows the same root check path as root mode, each with its own
            // callback.
            SettingsSwitchItem(title = stringResource(R.string.title_root_lan_sharing), subtitle = stringResource(R.string.summary_root_lan_sharing), checked = lanSharing, onCheckedChange = { newValue ->
                if (newValue && !RootManager.cachedRoot()) {
                    viewModel.checkAndRequestRoot { lanSharing = true }
                } else {
                    lanSharing = newValue
                }
            })
            // Bottom spacing so the last row is not flush with the screen edge.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Shows [SettingsScreen]; started by explicit intent only. */
class SettingsActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance is kept across configuration changes of
     * this activity.
     */
    private val viewModel: SettingsViewModel by viewModels()

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped through AppLocaleManager before super is called, so
        // resources resolved by this activity use the locale it chooses.
        super.attachBaseContext(AppLocaleManager.attach(this, newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content is set once in onCreate; all later updates come from recomposition driven by
        // the stored preferences.
        setContent {
            // isDarkTheme is read when the theme content is composed, so this is where the stored
            // night mode takes effect on the screen.
            NkVpnTheme(darkTheme = ThemeManager.isDarkTheme()) {
                // Back finishes the activity; mode help opens a native dialog on this activity
                // with an OK button whose null listener just dismisses it.
                SettingsScreen(viewModel = viewModel, onBackClick = { finish() }, onModeHelpClicked = {
                    AlertDialog.Builder(this).setTitle(R.string.title_mode_help).setMessage(R.string.mode_help_message)
                        .setPositiveButton(android.R.string.ok, null).show()
                })
            }
        }
    }
}
