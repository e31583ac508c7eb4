/*
 * Tests the flat settings screen: values that persist across a restart, the rules for which rows
 * are enabled, a theme change that recolours at once, and a refused duration. Each test calls
 * hostScreens to show the activity's content in this compose test, starts SettingsActivity and
 * waits with settle. It then acts through row helpers (click, choose, edit) and checks rows or
 * storage. The hook is cleared in finally, so a failed test does not leave it set.
 */
package com.belvetec.ang.ui

import androidx.activity.compose.HeadlessCompose
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.runComposeUiTest
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.compose.NkDarkPalette
import com.belvetec.ang.ui.compose.NkLightPalette
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The flat settings screen. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Each call builds and fully sets up a new activity; calling it again reopens the screen.
     */
    private fun start() = Robolectric.buildActivity(SettingsActivity::class.java).setup()

    @Test fun rowsAreStoredAndReadBackAfterRestart() = runComposeUiTest {
        hostScreens()
        try {
            val first = start()
            settle()
            // The hev tunnel log level starts at "warn".
            rowShows(R.string.title_pref_hev_tunnel_loglevel, "warn")
            click(R.string.title_pref_is_booted)
            choose(R.string.title_core_loglevel, "error")
            edit(R.string.title_pref_remote_dns, "1.1.1.1")
            // The first instance is destroyed before the second starts, so the second can only
            // read the values back from storage.
            first.pause().stop().destroy()

            start()
            settle()
            row(R.string.title_pref_is_booted).assertIsOn()
            rowShows(R.string.title_core_loglevel, "error")
            rowShows(R.string.title_pref_remote_dns, "1.1.1.1")
            // The chosen log level is stored under pref_core_loglevel.
            assertEquals("error", MmkvManager.decodeSettingsString("pref_core_loglevel"))
        } finally {
            HeadlessCompose.hook = null
        }
    }

    @Test fun enabledStateRules() = runComposeUiTest {
        hostScreens()
        try {
            start()
            settle()
            // openGroup does nothing, because the screen has no groups to open.
            checkEnabledRules(openGroup = {})
        } finally {
            HeadlessCompose.hook = null
        }
    }

    @Test fun themeModeRecoloursAtOnceAndBadDurationIsRefused() = runComposeUiTest {
        hostScreens()
        try {
            start()
            settle()
            // The top bar is drawn in the scheme's surface colour.
            fun topBar() = onRoot().captureToImage().toPixelMap().let { it[it.width - 4, 4] }
            choose(R.string.title_pref_ui_mode_night, "Тёмная")
            assertEquals(NkDarkPalette.card.toArgb(), topBar().toArgb())
            choose(R.string.title_pref_ui_mode_night, "Светлая")
            assertEquals(NkLightPalette.card.toArgb(), topBar().toArgb())
            // The light mode is stored as the string "false".
            assertEquals("false", MmkvManager.decodeSettingsString("pref_ui_mode_night"))

            // Changed elsewhere (the dashboard's toggle), then the screen is opened again.
            MmkvManager.encodeSettings("pref_ui_mode_night", "true")
            start()
            settle()
            assertEquals(NkDarkPalette.card.toArgb(), topBar().toArgb())

            // "ten seconds" is not accepted, so the row keeps "3m". "10s" is accepted and shown.
            edit(R.string.title_pref_observatory_least_ping_interval, "ten seconds")
            rowShows(R.string.title_pref_observatory_least_ping_interval, "3m")
            edit(R.string.title_pref_observatory_least_ping_interval, "10s")
            rowShows(R.string.title_pref_observatory_least_ping_interval, "10s")
        } finally {
            HeadlessCompose.hook = null
        }
    }
}
