/*
 * Relays each received scroll position as a bare Unit event, discarding the number itself.
 */
package com.belvetec.ang.compose

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

class HorizontalScrollChangeCollector(
    private val scrollChanged: MutableSharedFlow<Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Never suspends, and the event is dropped if the flow cannot accept it.
        scrollChanged.tryEmit(Unit)
    }
}
