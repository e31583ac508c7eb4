/*
 * Renders one lazy-list row per device index, flagging the row whose deviceId equals
 * currentDeviceId and passing DeviceCard a callback that writes to the shared pendingDelete state.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.belvetec.ang.network.DeviceItem

internal class DevicesScreenItemContent(
    private val items: List<DeviceItem>,
    private val currentDeviceId: String,
    private val pendingDelete: MutableState<DeviceItem?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val d = items[index]
        val isThisDevice = d.deviceId == currentDeviceId
        // remember(d) rebuilds the callback only when d changes; calling it sets pendingDelete to
        // this device.
        DeviceCard(
            d,
            isThisDevice,
            remember(d) { { pendingDelete.value = d } },
        )
    }
}
