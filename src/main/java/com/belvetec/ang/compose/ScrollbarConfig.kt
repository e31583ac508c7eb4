package com.belvetec.ang.compose

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Look and timing of the auto-hiding scrollbars: the thumb shows on each scroll, stays for
 * [fadeOutDelayMs], then fades out over [fadeAnimDurationMs].
 */
data class ScrollbarConfig(
    val thickness: Dp = 4.dp,
    val minThumbLength: Dp = 24.dp,
    val endPadding: Dp = 2.dp,
    val fadeOutDelayMs: Long = 1000L,
    val fadeAnimDurationMs: Int = 300,
)
