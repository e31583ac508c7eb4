package com.belvetec.ang.ui.compose

/**
 * Every getter reads nkDarkPalette on each access, so callers always get dark colors regardless of
 * isDark.
 */
object NkColors {
    // All delegate to the dark palette.
    val bg get() = nkDarkPalette.bg
    val card get() = nkDarkPalette.card
    val card2 get() = nkDarkPalette.card2
    val border get() = nkDarkPalette.border
    val accent get() = nkDarkPalette.accent
    val accentGlow get() = nkDarkPalette.accentGlow
    val green get() = nkDarkPalette.green
    val text1 get() = nkDarkPalette.text1
    val text2 get() = nkDarkPalette.text2
    val btnOff get() = nkDarkPalette.btnOff
    val error get() = nkDarkPalette.error
    /**
     * glowOrange is an alias of accentGlow, not a separate color.
     */
    val glowOrange get() = nkDarkPalette.accentGlow
}
