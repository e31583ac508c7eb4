package com.belvetec.ang.ui.compose

import com.belvetec.ang.network.DeviceItem

/** Maps an item index to its key for LazyListScope.items. */
internal class DevicesScreenKeyLambda(
    private val key: (DeviceItem) -> Any,
    private val items: List<DeviceItem>
) : (Int) -> Any {
    /**
     * The index must be within items; an out-of-range index throws from the list lookup.
     */
    override fun invoke(index: Int) = key(items[index])
}
