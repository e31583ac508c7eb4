/*
 * Drives SettingsActivity under Robolectric with its Compose content shown in the test's window
 * through hostScreens. Each test starts the screen, settles it, works rows by their
 * string-resource titles, then checks both what the rows show and what MmkvManager stored. Every
 * test clears HeadlessCompose.hook in finally; otherwise setContent in later tests would keep
 * rendering into this test's window instead of building its own scene.
 */
package com.belvetec.ang.ui.settings

import android.os.Looper
import androidx.activity.compose.HeadlessCompose
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.ViewModelProvider
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.checkEnabledRules
import com.belvetec.ang.ui.choose
import com.belvetec.ang.ui.click
import com.belvetec.ang.ui.edit
import com.belvetec.ang.ui.hostScreens
import com.belvetec.ang.ui.row
import com.belvetec.ang.ui.rowShows
import com.belvetec.ang.ui.settle
import com.belvetec.ang.ui.str
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The collapsible settings screen. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * setup() runs the activity through create, start and resume; the controller is returned so a
     * test can later destroy the activity or get() it.
     */
    private fun start() = Robolectric.buildActivity(SettingsActivity::class.java).setup()

    @Test fun rowsAreStoredAndReadBackAfterRestart() = runComposeUiTest {
        hostScreens()
        try {
            val first = start()
            settle()
            // The sniffing switch has to start on for this test to pass: one click here, and after
            // the restart it must read off.
            click(R.string.title_pref_sniffing_enabled)
            choose(R.string.title_outbound_domain_resolve_method, "Разрешить и заменить домен")
            edit(R.string.title_pref_vpn_mtu, "1400")
            // Clicking the UI settings header must leave the speed row out of the semantics tree,
            // so that group has to start open and close on this click.
            click(R.string.title_ui_settings)
            onNodeWithText(str(R.string.title_pref_speed_enabled)).assertDoesNotExist()
            // The first activity is destroyed before the second starts, so the rows on the new
            // screen can only come from stored settings. It is not changing configuration, so its
            // ViewModelStore is cleared too.
            first.pause().stop().destroy()

            // hostScreens keys its content on the latest screen, so the new activity's content
            // replaces the old one.
            start()
            settle()
            row(R.string.title_pref_sniffing_enabled).assertIsOff()
            rowShows(R.string.title_outbound_domain_resolve_method, "Разрешить и заменить домен")
            rowShows(R.string.title_pref_vpn_mtu, "1400")
            // The chosen label is not what gets stored: "Разрешить и заменить домен" is saved as
            // "2".
            assertEquals("2", MmkvManager.decodeSettingsString("pref_outbound_domain_resolve_method"))
        } finally {
            HeadlessCompose.hook = null
        }
    }

    @Test fun enabledStateRules() = runComposeUiTest {
        hostScreens()
        try {
            start()
            settle()
            // On this screen a collapsed group opens when its title row is clicked.
            checkEnabledRules(openGroup = ::click)
        } finally {
            HeadlessCompose.hook = null
        }
    }

    @Test fun languageRecreatesTheScreenInIt() = runComposeUiTest {
        // Picking a language changes the JVM default locale (checked below), so the old one is
        // kept here and restored in finally.
        val systemLocale = Locale.getDefault()
        hostScreens()
        try {
            val screen = start()
            settle()
            choose(R.string.title_language, "Русский")
            assertEquals("ru", Locale.getDefault().language)
            assertEquals("ru", screen.get().resources.configuration.locales[0].language)
            rowShows(R.string.title_language, "Русский")
            assertEquals("ru", MmkvManager.decodeSettingsString("pref_language"))
        } finally {
            HeadlessCompose.hook = null
            Locale.setDefault(systemLocale)
        }
    }

    @Test fun rootSwitchStaysOffWhenRootIsRefused() = runComposeUiTest {
        hostScreens()
        try {
            val activity = start().get()
            settle()
            // Reads the view model from the activity's own ViewModelStore, so its isLoading can be
            // polled.
            val viewModel = ViewModelProvider.create(activity)[SettingsViewModel::class]
            // A plain click, not the click helper: that helper's settle() gives up as soon as its
            // condition holds, and here the wait has to last until isLoading turns false.
            row(R.string.title_root_mode_enabled).performClick()
            waitUntil(timeoutMillis = 5_000) {
                shadowOf(Looper.getMainLooper()).idle()
                !viewModel.isLoading.value
            }
            settle()
            row(R.string.title_root_mode_enabled).assertIsOff()
            // The root request is refused under Robolectric, so both the switch and the stored
            // flag stay false.
            assertFalse(MmkvManager.decodeSettingsBool("pref_root_mode_enabled", false))
        } finally {
            HeadlessCompose.hook = null
        }
    }
}
