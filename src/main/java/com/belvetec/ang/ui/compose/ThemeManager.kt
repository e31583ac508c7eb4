package com.belvetec.ang.ui.compose

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.belvetec.ang.handler.MmkvManager

/**
 * The theme the settings screens choose, held as Compose state so open screens follow a change
 * at once. The night mode takes the pref_ui_mode_night values NkVpnTheme reads: "true" dark,
 * "false" light, anything else the system's.
 */
object ThemeManager {
    private var nightMode by mutableStateOf(MmkvManager.decodeSettingsString("pref_ui_mode_night"))

    // Wallpaper-based dynamic colour has no source in this build, so the flag is kept and the
    // app's own palette stays in use.
    private var dynamicColor by mutableStateOf(MmkvManager.decodeSettingsBool("pref_dynamic_color", true))

    fun setThemeMode(mode: String) {
        nightMode = mode
    }

    fun setDynamicColorEnabled(enabled: Boolean) {
        dynamicColor = enabled
    }

    /**
     * For NkVpnTheme(darkTheme = ...): the chosen night mode. A screen that starts takes the stored
     * value first, which the dashboard's theme toggle may have changed.
     */
    @Composable
    fun isDarkTheme(): Boolean {
        remember { nightMode = MmkvManager.decodeSettingsString("pref_ui_mode_night") }
        return nightMode?.toBooleanStrictOrNull() ?: isSystemInDarkTheme()
    }
}
