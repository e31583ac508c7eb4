package com.belvetec.ang.ui

import androidx.activity.compose.HeadlessCompose
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.belvetec.ang.R
import org.robolectric.RuntimeEnvironment

// Shared by the tests of both settings screens: their rows carry the same titles.

/** Shows every Activity started from now on in this test's window, so a screen can be restarted. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.hostScreens() {
    // key(screen) drops the old composition when a new screen arrives, so a restarted Activity
    // starts with fresh remembered state.
    var screen by mutableStateOf<(@Composable () -> Unit)?>(null)
    setContent { key(screen) { screen?.invoke() } }
    // From here on, every Activity's setContent swaps the shown screen; the hook stays set until
    // the caller clears it, as the tests do in finally.
    HeadlessCompose.hook = { screen = it }
}

fun str(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.row(title: Int) = onNodeWithText(str(title)).performScrollTo()

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.click(title: Int) {
    row(title).performClick()
    settle()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.choose(title: Int, entry: String) {
    // The entry is matched by its shown label, not by the value that gets stored.
    row(title).performClick()
    onNodeWithText(entry).performClick()
    settle()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.edit(title: Int, text: String) {
    row(title).performClick()
    // Expects the dialog to hold the only text field and a button labelled exactly "OK".
    onNode(hasSetTextAction()).performTextReplacement(text)
    onNodeWithText("OK").performClick()
    settle()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.rowShows(title: Int, summary: String) = onNode(hasText(str(title)) and hasText(summary)).assertExists()

/** The enabled-state rules both screens keep; [openGroup] opens a group that starts collapsed. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.checkEnabledRules(openGroup: (Int) -> Unit) {
    // Fake DNS needs local DNS; the VPN DNS field only applies without it.
    row(R.string.title_pref_fake_dns_enabled).assertIsNotEnabled()
    row(R.string.title_pref_vpn_dns).assertIsEnabled()
    click(R.string.title_pref_local_dns_enabled)
    row(R.string.title_pref_fake_dns_enabled).assertIsEnabled()
    row(R.string.title_pref_vpn_dns).assertIsNotEnabled()

    // The hev tunnel (on by default) holds the local proxy on; turning it on again forces it back.
    row(R.string.title_pref_enable_local_proxy).assertIsNotEnabled().assertIsOn()
    click(R.string.title_pref_use_hev_tunnel)
    row(R.string.title_pref_enable_local_proxy).assertIsEnabled()
    // With the local proxy off, the SOCKS port row is disabled; forcing the proxy back on enables
    // it again.
    click(R.string.title_pref_enable_local_proxy)
    row(R.string.title_pref_socks_port).assertIsNotEnabled()
    click(R.string.title_pref_use_hev_tunnel)
    row(R.string.title_pref_enable_local_proxy).assertIsOn()
    row(R.string.title_pref_socks_port).assertIsEnabled()

    // Mux gates its rows; a negative XUDP count turns the QUIC choice off.
    openGroup(R.string.title_mux_settings)
    row(R.string.title_pref_mux_xudp_quic).assertIsNotEnabled()
    click(R.string.title_pref_mux_enabled)
    row(R.string.title_pref_mux_xudp_quic).assertIsEnabled()
    edit(R.string.title_pref_mux_xudp_concurrency, "-1")
    row(R.string.title_pref_mux_xudp_quic).assertIsNotEnabled()

    openGroup(R.string.title_fragment_settings)
    row(R.string.title_pref_fragment_length).assertIsNotEnabled()
    click(R.string.title_pref_fragment_enabled)
    row(R.string.title_pref_fragment_length).assertIsEnabled()

    // Outside VPN mode the VPN rows are off and the hev tunnel no longer holds the local proxy.
    choose(R.string.title_mode, "Только прокси")
    row(R.string.title_pref_local_dns_enabled).assertIsNotEnabled()
    row(R.string.title_pref_hev_tunnel_loglevel).assertIsNotEnabled()
    row(R.string.title_pref_enable_local_proxy).assertIsEnabled()
}
