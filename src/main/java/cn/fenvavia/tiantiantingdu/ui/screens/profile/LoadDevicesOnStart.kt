/*
 * Starts the first device-list fetch by handing all five shared states unchanged to loadDevices;
 * it differs from refreshDevices only in leaving the trailing argument at its default and not
 * touching isRefreshing.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.DeviceInfoItem

/** 拉设备列表（最后一个参数取默认值） */
private suspend fun loadDevicesOnStart(
    listGeneration: MutableState<Long>,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    devices: MutableState<List<DeviceInfoItem>>,
    maxDevices: MutableState<Int?>,
) {
    loadDevices(listGeneration, isLoading, loadError, devices, maxDevices)
}
