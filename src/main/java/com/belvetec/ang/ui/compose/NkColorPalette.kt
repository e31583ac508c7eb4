/*
 * Bundles one Color per UI role with an isDark flag; data-class equality and copy let variants be
 * derived.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.ui.graphics.Color

data class NkColorPalette(
    val bg: Color,
    val card: Color,
    val card2: Color,
    val border: Color,
    val accent: Color,
    val accentGlow: Color,
    val green: Color,
    val text1: Color,
    val text2: Color,
    val btnOff: Color,
    val error: Color,
    val isDark: Boolean
)
