/*
 * Builds the app's Compose theme by pairing a custom color palette with a matching Material3 color
 * scheme for dark and light modes, plus one shared typography. isNkDarkTheme picks the mode from a
 * stored setting, falling back to the system setting. NkVpnTheme then uses that single flag to
 * choose both the palette and the scheme. It publishes the palette through LocalNkColors and
 * passes the scheme and typography to MaterialTheme, so content can read either the palette or
 * MaterialTheme.colorScheme. The dark scheme takes every mapped role from NkDarkPalette, while the
 * light scheme uses fixed colors for its primary container roles.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.belvetec.ang.handler.MmkvManager

/**
 * Material3 theme with the app's own color palette and typography.
 *
 * Usage:
 *   NkVpnTheme { ... }
 *
 * To force Dark/Light use:
 *   NkVpnTheme(darkTheme = isDark) { ... }
 */

// ─── Dark palette ─────────────────────────────────────────────────────────────

val NkDarkPalette = NkColorPalette(
    Color(0xFF1A0F0D),
    Color(0xFF2A1A16),
    Color(0xFF3A2A26),
    Color(0xFF453831),
    Color(0xFFB80101),
    Color(0x66B80101),
    Color(0xFF009966),
    Color(0xFFFAF7F7),
    Color(0xFFC9B8B2),
    Color(0xFF453831),
    Color(0xFFFF4F4F),
    true
)

// ─── Light palette ────────────────────────────────────────────────────────────

val NkLightPalette = NkColorPalette(
    Color(0xFFFAF7F7),
    Color(0xFFFFFFFF),
    Color(0xFFF0EBEA),
    Color(0xFFCFD8D7),
    Color(0xFFB80101),
    Color(0x40B80101),
    Color(0xFF009966),
    Color(0xFF000000),
    Color(0xFF453831),
    Color(0xFFCFD8D7),
    Color(0xFFDC2626),
    false
)

/**
 * The default applies to any read outside an NkVpnTheme provider, so such content always gets the
 * dark palette whatever the mode. Because this is a static local, changing the provided palette
 * recomposes the whole provided subtree instead of tracking individual reads.
 */
val LocalNkColors = staticCompositionLocalOf { NkDarkPalette }

// ─── Material3 scheme (Dark) ──────────────────────────────────────────────────

private val NkM3Dark = darkColorScheme(
    primary             = NkDarkPalette.accent,
    onPrimary           = Color.White,
    primaryContainer    = NkDarkPalette.card2,
    onPrimaryContainer  = NkDarkPalette.text1,
    secondary           = NkDarkPalette.green,
    onSecondary         = Color.White,
    background          = NkDarkPalette.bg,
    onBackground        = NkDarkPalette.text1,
    surface             = NkDarkPalette.card,
    onSurface           = NkDarkPalette.text1,
    surfaceVariant      = NkDarkPalette.card2,
    onSurfaceVariant    = NkDarkPalette.text2,
    error               = NkDarkPalette.error,
    onError             = Color.White,
    outline             = NkDarkPalette.border,
)

// ─── Material3 scheme (Light) ─────────────────────────────────────────────────

private val NkM3Light = lightColorScheme(
    primary             = NkLightPalette.accent,
    onPrimary           = Color.White,
    primaryContainer    = Color(0xFFB2F0EA),
    onPrimaryContainer  = Color(0xFF00332E),
    secondary           = NkLightPalette.green,
    onSecondary         = Color.White,
    background          = NkLightPalette.bg,
    onBackground        = NkLightPalette.text1,
    surface             = NkLightPalette.card,
    onSurface           = NkLightPalette.text1,
    surfaceVariant      = NkLightPalette.card2,
    onSurfaceVariant    = NkLightPalette.text2,
    error               = NkLightPalette.error,
    onError             = Color.White,
    outline             = NkLightPalette.border,
)

// ─── Typography ───────────────────────────────────────────────────────────────

private val NkTypography = Typography(
    displayLarge = TextStyle(
        fontSize   = 57.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 64.sp,
    ),
    headlineLarge = TextStyle(
        fontSize   = 32.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 40.sp,
    ),
    headlineMedium = TextStyle(
        fontSize   = 28.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 36.sp,
    ),
    headlineSmall = TextStyle(
        fontSize   = 24.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 32.sp,
    ),
    titleLarge = TextStyle(
        fontSize   = 22.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 28.sp,
    ),
    titleMedium = TextStyle(
        fontSize   = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 24.sp,
    ),
    titleSmall = TextStyle(
        fontSize   = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 20.sp,
    ),
    bodyLarge = TextStyle(
        fontSize   = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 24.sp,
    ),
    bodyMedium = TextStyle(
        fontSize   = 14.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 20.sp,
    ),
    bodySmall = TextStyle(
        fontSize   = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 16.sp,
    ),
    labelLarge = TextStyle(
        fontSize   = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 20.sp,
    ),
    labelMedium = TextStyle(
        fontSize   = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 16.sp,
    ),
    labelSmall = TextStyle(
        fontSize   = 11.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 16.sp,
    ),
)

// ─── App theme ───────────────────────────────────────────────────────────────

/**
 * Dark mode from the stored night-mode setting if it is "true"/"false",
 * otherwise the system setting.
 */
@Composable
fun isNkDarkTheme(): Boolean {
    // The result is nullable, as the safe call on the next line shows, and a null result leads to
    // the system fallback.
    val modeStr = MmkvManager.decodeSettingsString("pref_ui_mode_night")
    // The strict parse accepts only the exact lowercase strings "true" and "false". Values such as
    // "True", "1" or an empty string become null, so they are treated the same as an unset
    // setting.
    val prefMode = modeStr?.toBooleanStrictOrNull()
    // A stored true or false always wins. Only a null result reaches isSystemInDarkTheme, which
    // reads the current configuration and recomposes when the system mode changes.
    return prefMode ?: isSystemInDarkTheme()
}

/**
 * Composes our custom color palette + Material3 scheme.
 * Use wherever you previously wrapped content in MaterialTheme().
 */
@Composable
fun NkVpnTheme(
    darkTheme: Boolean = isNkDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The palette and the scheme are chosen from the same flag, so the custom colors and the
    // Material3 roles always describe the same mode. When darkTheme is not passed, it comes from
    // isNkDarkTheme, which is evaluated in the caller's composition.
    val palette = if (darkTheme) NkDarkPalette else NkLightPalette
    // Unlike the dark scheme, the light scheme sets primaryContainer and onPrimaryContainer to
    // fixed colors rather than palette fields. A change to NkLightPalette therefore does not reach
    // those two roles.
    val scheme  = if (darkTheme) NkM3Dark    else NkM3Light

    // The provider wraps MaterialTheme so that everything inside content can read both
    // LocalNkColors.current and MaterialTheme.colorScheme. Nesting NkVpnTheme with a different
    // flag overrides both values for the inner subtree only.
    CompositionLocalProvider(LocalNkColors provides palette) {
        // NkTypography is passed in both modes, so text sizes, weights and line heights are
        // identical in dark and light themes.
        MaterialTheme(
            colorScheme = scheme,
            typography  = NkTypography,
            content     = content,
        )
    }
}
