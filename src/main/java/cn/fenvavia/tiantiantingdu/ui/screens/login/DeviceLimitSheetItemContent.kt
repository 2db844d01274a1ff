/*
 * Builds the row content for each index of the device-limit list. A row is marked as kicking when
 * its guid equals kickingGuid.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.data.DeviceLimitDevice

/**
 * The index must lie within items. Tapping a row stores its device in pendingKick.
 */
internal fun deviceLimitSheetItemContent(
    items: List<DeviceLimitDevice>,
    kickingGuid: MutableState<String?>,
    pendingKick: MutableState<DeviceLimitDevice?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val device = items[index]
    val isKickingThis = kickingGuid.value == device.guid
    DeviceRow(
        device,
        isKickingThis,
        { pendingKick.value = device },
    )
}
