package com.belvetec.ang.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Emits into scrollChanged every time the visible portion of this LazyListState changes. */
suspend fun observeLazyListScroll(
    lazyListState: LazyListState,
    scrollChanged: MutableSharedFlow<Unit>,
) = snapshotFlow { lazyListState.firstVisibleItemIndex to lazyListState.firstVisibleItemScrollOffset }
    .collect { scrollChanged.tryEmit(Unit) }
