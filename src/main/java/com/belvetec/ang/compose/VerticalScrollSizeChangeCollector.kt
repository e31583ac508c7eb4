/*
 * Relays each received pair of integers as a bare Unit event, discarding both values.
 */
package com.belvetec.ang.compose

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

class VerticalScrollSizeChangeCollector(
    private val scrollChanged: MutableSharedFlow<Unit>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        // Never suspends, and the event is dropped if the flow cannot accept it.
        scrollChanged.tryEmit(Unit)
    }
}
