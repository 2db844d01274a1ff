/*
 * Wraps loadDevices for pull-to-refresh, passing the same shared states through.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.DeviceInfoItem

/** 下拉刷新：加载期间 isRefreshing 为 true，结束（含异常）后复位 */
private suspend fun refreshDevices(
    isRefreshing: MutableState<Boolean>,
    listGeneration: MutableState<Long>,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    devices: MutableState<List<DeviceInfoItem>>,
    maxDevices: MutableState<Int?>,
) {
    isRefreshing.value = true
    try {
        // Passes false for the trailing parameter, where the start-up load leaves it at its
        // default.
        loadDevices(listGeneration, isLoading, loadError, devices, maxDevices, false)
    } finally {
        // Resetting in finally means a thrown error or coroutine cancellation cannot leave
        // isRefreshing stuck at true.
        isRefreshing.value = false
    }
}
