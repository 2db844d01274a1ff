/*
 * Renders the device list as a lazy column of DeviceRow entries, driven by three shared states:
 * the device list, the guid of the device being kicked, and the device awaiting a kick. Rows only
 * read the first two. The kick button writes the tapped item into pendingKick and starts no
 * request itself, so confirming and performing the kick is left to whoever observes that state.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.fenvavia.tiantiantingdu.data.DeviceInfoItem

private class DeviceListContent(
    private val devices: MutableState<List<DeviceInfoItem>>,
    private val kickingGuid: MutableState<String?>,
    private val pendingKick: MutableState<DeviceInfoItem?>,
) {
    @Composable
    operator fun BoxScope.invoke() {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each row's isCurrent is judged against the whole current list, and
                    // remember(item) keeps one kick lambda per item across recompositions, so
                    // DeviceRow receives a stable callback.
                    items(devices.value) { item ->
                        DeviceRow(
                            item = item,
                            isCurrent = isCurrentDevice(devices.value, item),
                            isKicking = kickingGuid.value == item.guid,
                            onKick = remember(item) { { pendingKick.value = item } },
                        )
                    }
                }
    }
}
