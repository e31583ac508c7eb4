/*
 * Snaps alpha to fully opaque, waits the configured delay, then tweens it to zero.
 */
package com.belvetec.ang.compose

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun showAndFadeScrollbar(
    alpha: Animatable<Float, AnimationVector1D>,
    config: ScrollbarConfig,
) {
    alpha.snapTo(1f)
    // A new scroll cancels this wait through collectLatest, so alpha stays at 1 and the fade is
    // skipped.
    delay(config.fadeOutDelayMs)
    alpha.animateTo(targetValue = 0f, animationSpec = tween(config.fadeAnimDurationMs))
}
