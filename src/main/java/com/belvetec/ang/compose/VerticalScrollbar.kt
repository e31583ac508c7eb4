/*
 * Draws a fading scrollbar thumb over a scrolling Column or a LazyColumn. Each version keeps an
 * Animatable alpha and a one-slot signal flow. A launched coroutine is handed the scroll state and
 * the flow. The effect body gets the flow, alpha and config. The draw pass places the thumb
 * through drawThumb.
 */
package com.belvetec.ang.compose

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * A thin scrollbar thumb drawn over the end edge of a scrolling column. Put it before
 * verticalScroll so it is drawn on the fixed viewport. It shows on each scroll and fades out
 * after the column comes to rest.
 */
@Composable
fun Modifier.verticalScrollbar(state: ScrollState, config: ScrollbarConfig = ScrollbarConfig()): Modifier {
    val alpha = remember { Animatable(0f) }
    // One slot with DROP_OLDEST means emitting never suspends, and a burst of scroll events
    // collapses into one pending signal.
    val scrollChanged = remember { MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST) }
    // Keyed on state, so a new scroll state restarts both coroutines. launch runs the observer
    // beside the effect body.
    LaunchedEffect(state) {
        launch { observeVerticalScroll(state, scrollChanged) }
        verticalScrollbarAutoHide(scrollChanged, alpha, config)
    }
    val color = MaterialTheme.colorScheme.onSurface
    return drawWithContent {
        drawContent()
        val viewport = size.height
        // Example: a 1000 px viewport with maxValue 3000 makes the content 4000 px and the thumb
        // 0.25 of the height; at value 1500 the scroll fraction is 0.5.
        val content = viewport + state.maxValue
        if (state.maxValue > 0) {
            drawThumb(config, color, alpha.value, viewport / content, state.value.toFloat() / state.maxValue)
        }
    }
}

/** The same thumb for a LazyColumn, sized from the average height of the items laid out. */
@Composable
fun Modifier.verticalScrollbar(state: LazyListState, config: ScrollbarConfig = ScrollbarConfig()): Modifier {
    val alpha = remember { Animatable(0f) }
    val scrollChanged = remember { MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST) }
    LaunchedEffect(state) {
        launch { observeLazyListScroll(state, scrollChanged) }
        fadeScrollbarOnScroll(scrollChanged, alpha, config)
    }
    val color = MaterialTheme.colorScheme.onSurface
    return drawWithContent {
        drawContent()
        val info = state.layoutInfo
        val visible = info.visibleItemsInfo
        if (visible.isEmpty() || info.totalItemsCount == 0) return@drawWithContent
        // Items that are not laid out are assumed to have the mean height of the visible ones, so
        // the thumb can shift as item sizes vary.
        val averageItem = visible.sumOf { it.size }.toFloat() / visible.size
        val viewport = (info.viewportEndOffset - info.viewportStartOffset).toFloat()
        val content = averageItem * info.totalItemsCount
        if (content <= viewport) return@drawWithContent
        // Example: visible sizes 100, 120 and 80 average 100 px, so 50 items make 5000 px. An 800
        // px viewport then gives a 128 px thumb. At index 10 with offset 40, scrolled is 1040, a
        // fraction of 1040/4200, about 0.25.
        val scrolled = state.firstVisibleItemIndex * averageItem + state.firstVisibleItemScrollOffset
        drawThumb(config, color, alpha.value, viewport / content, (scrolled / (content - viewport)).coerceIn(0f, 1f))
    }
}

private fun ContentDrawScope.drawThumb(
    config: ScrollbarConfig,
    color: androidx.compose.ui.graphics.Color,
    alpha: Float,
    visibleFraction: Float,
    scrollFraction: Float,
) {
    if (alpha <= 0f) return
    val thickness = config.thickness.toPx()
    // The minimum length keeps the thumb visible on long content. Example: at a height of 1000 px,
    // a 250 px thumb at fraction 0.5 has its top at 375.
    val length = (size.height * visibleFraction).coerceIn(config.minThumbLength.toPx(), size.height)
    val top = (size.height - length) * scrollFraction
    drawRoundRect(
        color = color.copy(alpha = 0.4f * alpha),
        topLeft = Offset(size.width - thickness - config.endPadding.toPx(), top),
        size = Size(thickness, length),
        cornerRadius = CornerRadius(thickness / 2),
    )
}
