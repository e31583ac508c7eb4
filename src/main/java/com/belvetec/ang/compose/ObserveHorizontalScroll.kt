package com.belvetec.ang.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * 观察水平滚动位置变化
 *
 * 当滚动位置改变时，发送通知到 scrollChanged Flow
 *
 * @param scrollState 水平滚动状态
 * @param scrollChanged 滚动变化事件流
 */
suspend fun observeHorizontalScroll(scrollState: ScrollState, scrollChanged: MutableSharedFlow<Unit>) {
    // snapshotFlow emits the current offset once on start, then only when it differs.
    snapshotFlow { scrollState.value }
        .collect(HorizontalScrollChangeCollector(scrollChanged))
}
