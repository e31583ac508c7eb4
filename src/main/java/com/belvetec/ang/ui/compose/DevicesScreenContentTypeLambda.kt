package com.belvetec.ang.ui.compose

import com.belvetec.ang.network.DeviceItem

/** Maps an item index to its content type for LazyListScope.items. */
internal class DevicesScreenContentTypeLambda(
    private val contentType: (DeviceItem) -> Any?,
    private val items: List<DeviceItem>
) : (Int) -> Any? {
    /**
     * Indexes into items like the key mapper, so both must see the same list.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
