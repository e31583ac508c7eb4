package com.belvetec.ang.compose

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Emits into scrollChanged every time the visible portion of this LazyGridState changes. */
suspend fun observeLazyGridScroll(
    lazyGridState: LazyGridState,
    scrollChanged: MutableSharedFlow<Unit>,
) = snapshotFlow { lazyGridState.firstVisibleItemIndex to lazyGridState.firstVisibleItemScrollOffset }
    .collect { scrollChanged.tryEmit(Unit) }
