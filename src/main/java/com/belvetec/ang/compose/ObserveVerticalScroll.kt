package com.belvetec.ang.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * 观察垂直滚动位置变化
 *
 * 当滚动位置改变时，发送通知到 scrollChanged Flow
 *
 * @param scrollState 垂直滚动状态
 * @param scrollChanged 滚动变化事件流
 */
suspend fun observeVerticalScroll(scrollState: ScrollState, scrollChanged: MutableSharedFlow<Unit>) {
    // The first emission is the offset at collection start; equal consecutive offsets are not
    // re-emitted.
    snapshotFlow { scrollState.value }
        .collect(VerticalScrollChangeCollector(scrollChanged))
}
