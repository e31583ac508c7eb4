package com.belvetec.ang.ui.compose

/**
 * Every getter reads NkDarkPalette on each access, so callers always get dark colors regardless of
 * isDark.
 */
object NkColors {
    // All delegate to the dark palette.
    val bg get() = NkDarkPalette.bg
    val card get() = NkDarkPalette.card
    val card2 get() = NkDarkPalette.card2
    val border get() = NkDarkPalette.border
    val accent get() = NkDarkPalette.accent
    val accentGlow get() = NkDarkPalette.accentGlow
    val green get() = NkDarkPalette.green
    val text1 get() = NkDarkPalette.text1
    val text2 get() = NkDarkPalette.text2
    val btnOff get() = NkDarkPalette.btnOff
    val error get() = NkDarkPalette.error
    /**
     * glowOrange is an alias of accentGlow, not a separate color.
     */
    val glowOrange get() = NkDarkPalette.accentGlow
}
