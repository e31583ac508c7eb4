/*
 * Keeps the horizontal scrollbar's alpha in sync with scroll events for as long as the calling
 * coroutine runs, replaying the show-wait-fade sequence on each event.
 */
package com.belvetec.ang.compose

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * 监听滚动变化事件，自动隐藏水平滚动条
 *
 * @param scrollChanged 滚动变化事件流
 * @param alpha 滚动条透明度动画
 * @param config 滚动条配置
 */
suspend fun horizontalScrollbarAutoHide(
    scrollChanged: SharedFlow<Unit>,
    alpha: Animatable<Float, AnimationVector1D>,
    config: ScrollbarConfig,
) {
    // collectLatest cancels an unfinished fade as soon as a newer event arrives, so only the
    // newest event's sequence finishes.
    scrollChanged.collectLatest {
        horizontalScrollbarFade(alpha, config)
    }
}
