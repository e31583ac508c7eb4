/*
 * Shows the vertical scrollbar at full opacity, waits the configured delay, then animates it to
 * transparent.
 */
package com.belvetec.ang.compose

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/**
 * 滚动后自动隐藏滚动条
 *
 * 滚动开始时滚动条变为不透明（alpha=1），
 * 延迟配置的时间后以动画方式渐隐至透明（alpha=0）。
 * 如果在动画过程中再次滚动，collectLatest 会自动取消
 * 当前动画并重新开始，因此用户始终能看到滚动条。
 *
 * @param alpha 滚动条透明度动画
 * @param config 滚动条配置
 */
suspend fun verticalScrollbarFade(alpha: Animatable<Float, AnimationVector1D>, config: ScrollbarConfig) {
    // The instant snap restores full visibility even when a previous fade stopped partway.
    alpha.snapTo(1f)
    // A delay of zero or less returns immediately, so the fade starts at once.
    delay(config.fadeOutDelayMs)
    // If cancelled during this animation, alpha keeps its partial value until the next call snaps
    // it back to 1.
    alpha.animateTo(
        targetValue = 0f,
        animationSpec = tween(durationMillis = config.fadeAnimDurationMs),
    )
}
