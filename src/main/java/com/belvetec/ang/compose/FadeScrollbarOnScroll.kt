package com.belvetec.ang.compose

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Drives a scrollbar's fade-out timer.
 *
 * Each scroll event (emitted by [observeLazyListScroll] or [observeLazyGridScroll]) cancels
 * any in-flight countdown and restarts it, so the scrollbar snaps visible immediately and
 * only begins fading once the user stops scrolling.
 */
suspend fun fadeScrollbarOnScroll(
    scrollChanged: MutableSharedFlow<Unit>,
    alpha: Animatable<Float, AnimationVector1D>,
    config: ScrollbarConfig,
): Unit = scrollChanged.collectLatest { showAndFadeScrollbar(alpha, config) }
