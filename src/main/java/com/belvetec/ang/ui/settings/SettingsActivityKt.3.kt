package com.belvetec.ang.ui.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.MatomoTracker
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.root.RootManager
import com.belvetec.ang.ui.compose.CollapsiblePreferenceGroupHeader
import com.belvetec.ang.ui.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.compose.SettingsEditItem
import com.belvetec.ang.ui.compose.SettingsListItem
import com.belvetec.ang.ui.compose.SettingsMenuItem
import com.belvetec.ang.ui.compose.SettingsSwitchItem
import com.belvetec.ang.ui.compose.ThemeManager
import com.belvetec.ang.ui.compose.verticalScrollbar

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
    // The scrollbar modifier sits before verticalScroll, so it applies to the fixed viewport and
    // does not move with the content. Both modifiers read the same ScrollState, which keeps the
    // thumb in step with the scroll offset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .verticalScrollbar(scrollState)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each group header only flips its own expanded flag. The items below it are composed only
        // while that flag is true, so a collapsed group's items leave composition entirely.
        CollapsiblePreferenceGroupHeader(
            title = stringResource(R.string.title_ui_settings),
            expanded = uiSettingsExpanded.value,
            onToggle = { uiSettingsExpanded.value = it }
        )

        // The switch and list items here write straight into their MutableState. Only the entries
        // whose callbacks call a manager apply the change elsewhere right away.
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

            // The state is written before makeSetupGroupTab is called, so the group tabs are
            // rebuilt after the new value is in place.
            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_double_column_display),
                summary = stringResource(R.string.summary_pref_double_column_display),
                checked = doubleColumnDisplay.value,
                onCheckedChange = {
                    doubleColumnDisplay.value = it
                    SettingsChangeManager.makeSetupGroupTab()
                }
            )

            // Uses the same order as the double-column switch: store the value first, then rebuild
            // the group tabs.
            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_group_all_display),
                summary = stringResource(R.string.summary_pref_group_all_display),
                checked = groupAllDisplay.value,
                onCheckedChange = {
                    groupAllDisplay.value = it
                    SettingsChangeManager.makeSetupGroupTab()
                }
            )

            // When dynamicColorSupported is false the switch is shown but disabled. Its stored
            // value is still displayed, and it cannot be changed from here.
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

            // The analytics event fires first, then the state is updated, then AppLocaleManager
            // applies the language. Any re-creation the locale change causes happens after the new
            // value is stored.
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

            // Follows the same order as the language item: track the change, store the value, then
            // apply it through ThemeManager.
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

        if (vpnSettingsExpanded.value) {
            // IPv6 options are not gated on isVpn, so they stay editable in every mode.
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

            // Local DNS can only be changed in VPN mode. The switches below depend on its value.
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

            // Fake DNS needs both VPN mode and local DNS on. In VPN mode exactly one of this
            // switch and the VPN DNS field is editable, because the field needs local DNS off.
            // Outside VPN mode both are disabled.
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

            // Editable only when local DNS is off, which is the opposite of the fake DNS switch
            // above. For example, with isVpn true and localDns true, fake DNS is enabled and this
            // field is not.
            SettingsEditItem(
                title = stringResource(R.string.title_pref_vpn_dns),
                value = vpnDns.value,
                onValueChange = { vpnDns.value = it },
                enabled = isVpn && !localDns.value
            )

            // Gated on effectiveLocalProxy rather than the raw local-proxy switch. It is also
            // cleared when the local proxy is switched off in the core group.
            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_append_http_proxy),
                summary = stringResource(R.string.summary_pref_append_http_proxy),
                checked = appendHttpProxy.value,
                onCheckedChange = { appendHttpProxy.value = it },
                enabled = effectiveLocalProxy
            )

            // The LAN bypass choice and the interface address are only editable in VPN mode.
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

            // Only VPN mode can change this switch.
            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_use_hev_tunnel),
                summary = stringResource(R.string.summary_pref_use_hev_tunnel),
                checked = useHevTun.value,
                onCheckedChange = {
                    useHevTun.value = it
                    // 切到 hev 模式时强制开启本地代理
                    if (it && !enableLocalProxy.value) {
                        // Turning the tunnel on forces the local proxy on. Turning the tunnel off
                        // leaves the local proxy as it is, so the user must switch it off
                        // separately.
                        enableLocalProxy.value = true
                    }
                },
                enabled = isVpn
            )

            // The tunnel log level and timeout follow hevTunEnabled, not useHevTun.value, so they
            // react to the caller's flag rather than directly to this switch.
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

            // When localProxyForced is true the switch is disabled, and the callback also ignores
            // any change. Both guards keep the value from moving while it is forced.
            SettingsSwitchItem(
                title = stringResource(R.string.title_pref_enable_local_proxy),
                summary = stringResource(R.string.summary_pref_enable_local_proxy),
                checked = enableLocalProxy.value,
                onCheckedChange = {
                    if (!localProxyForced) {
                        // The new value is stored before the dependent HTTP proxy flag is
                        // adjusted.
                        enableLocalProxy.value = it
                        // Switching the local proxy off also clears appendHttpProxy, so that
                        // option is never left on without a local proxy. Switching the proxy back
                        // on does not restore it.
                        if (!it && appendHttpProxy.value) {
                            appendHttpProxy.value = false
                        }
                    }
                },
                enabled = !localProxyForced
            )

            // Proxy sharing, the SOCKS port, the credentials and UDP all follow
            // effectiveLocalProxy, as the HTTP proxy option does.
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

            // The fixed port is editable only when the local proxy is in effect and dynamic port
            // is off. For example, effectiveLocalProxy true with dynamicSocksPort true disables
            // this field.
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

            // isPassword is set only on this field among the SOCKS settings.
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

            // The DNS, log level and resolve method entries have no enabled condition, so they are
            // always editable while the group is open.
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

        if (muxSettingsExpanded.value) {
            // The mux switch gates every other item in this group.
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

            // The QUIC choice needs mux on and a non-negative XUDP concurrency. For example, a
            // value of -1 disables it, while 0 or 8 enables it. The number comes from
            // muxXudpConcurrencyInt, not by parsing the text field here.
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
            // This switch has no summary. The packets, length, interval and max split entries
            // below are editable only while it is on.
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
            // The field changes only when validateObservatoryDuration returns non-null, and it
            // takes the returned string rather than the raw input. When the validator returns
            // null, the keystroke is dropped and the previous value stays.
            SettingsEditItem(
                title = stringResource(R.string.title_pref_observatory_least_ping_interval),
                value = observatoryLeastPingInterval.value,
                onValueChange = { inputValue ->
                    val error = viewModel.validateObservatoryDuration(inputValue)
                    if (error != null) {
                        // Stores the validator's result, not inputValue.
                        observatoryLeastPingInterval.value = error
                    }
                }
            )

            // Applies the same rule as the least-ping interval: the validator's non-null result is
            // stored, and a null result leaves the field unchanged.
            SettingsEditItem(
                title = stringResource(R.string.title_pref_observatory_least_load_interval),
                value = observatoryLeastLoadInterval.value,
                onValueChange = { inputValue ->
                    val error = viewModel.validateObservatoryDuration(inputValue)
                    if (error != null) {
                        // Stores the validator's result, not inputValue.
                        observatoryLeastLoadInterval.value = error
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

            // Uses validateObservatorySampling instead of the duration validator. The write rule
            // is the same: only a non-null result is stored.
            SettingsEditItem(
                title = stringResource(R.string.title_pref_observatory_least_load_sampling),
                value = observatoryLeastLoadSampling.value,
                onValueChange = { inputValue ->
                    val error = viewModel.validateObservatorySampling(inputValue)
                    if (error != null) {
                        // Stores the validator's result, not inputValue.
                        observatoryLeastLoadSampling.value = error
                    }
                },
                selectAll = true
            )

            // The timeout goes through the duration validator and follows the same write rule as
            // the interval fields.
            SettingsEditItem(
                title = stringResource(R.string.title_pref_observatory_least_load_timeout),
                value = observatoryLeastLoadTimeout.value,
                onValueChange = { inputValue ->
                    val error = viewModel.validateObservatoryDuration(inputValue)
                    if (error != null) {
                        // Stores the validator's result, not inputValue.
                        observatoryLeastLoadTimeout.value = error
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

            // The value is read from a State during composition. If availability changes, this
            // item appears or disappears on the next recomposition.
            if (systemVpnSettingsAvailable.value) {
                // The click is handed to the caller's callback, so this composable does not open
                // anything itself.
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
            SettingsListItem(
                title = stringResource(R.string.title_mode),
                entries = modeEntries,
                values = modeValues,
                currentValue = mode.value,
                onValueChange = { mode.value = it }
            )

            // The help item has no summary and only forwards the click to onShowModeHelp.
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
                        // When root is not cached, turning the switch on does not set the state
                        // right away. It becomes true only inside the checkAndRequestRoot
                        // callback, so the switch stays off until that callback runs.
                        viewModel.checkAndRequestRoot {
                            enableRootMode.value = true
                        }
                    } else {
                        // Turning the switch off, or turning it on with root already cached, sets
                        // the value directly. Switching off never asks for root.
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
                        // Follows the same rule as the root mode switch: without cached root, the
                        // value becomes true only from the request callback.
                        viewModel.checkAndRequestRoot {
                            lanSharing.value = true
                        }
                    } else {
                        // Turning off, or turning on with root already cached, is applied
                        // immediately.
                        lanSharing.value = newValue
                    }
                }
            )
        }

        // The bottom gap and the navigation bar spacer are inside the scrolling column. This lets
        // the last item scroll clear of the screen bottom rather than stopping flush against it.
        Spacer(modifier = Modifier.height(24.dp))
        NavigationBarsSpacer()
    }
}
