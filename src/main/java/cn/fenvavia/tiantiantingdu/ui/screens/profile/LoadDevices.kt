/*
 * Loads the device list with a generation counter so that only the newest request wins. Each call
 * bumps listGeneration first and keeps its own number, and results or errors are applied only if
 * no other bump happened meanwhile.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.AuthRepository
import cn.fenvavia.tiantiantingdu.data.DeviceInfoItem
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import java.util.concurrent.CancellationException

/**
 * 拉设备列表。每次调用提升 listGeneration；只有其间没有更新的加载或下线时才采用结果。
 * showLoading 为 false（下拉刷新）时保留当前列表，错误以 toast 提示。
 */
internal suspend fun loadDevices(
    listGeneration: MutableState<Long>,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    devices: MutableState<List<DeviceInfoItem>>,
    maxDevices: MutableState<Int?>,
    showLoading: Boolean = true,
) {
    // Bumping before the request makes any earlier call still in flight stale.
    listGeneration.value += 1
    val generation = listGeneration.value
    if (showLoading) {
        isLoading.value = true
        loadError.value = null
    }
    try {
        val data = AuthRepository.deviceList()
        // For example, call A takes generation 5 and call B takes 6; when A returns, 5 ≠ 6, so its
        // data is dropped.
        if (generation == listGeneration.value) {
            // A null device list from the server becomes an empty list, while maxDevices may stay
            // null.
            devices.value = data.devices ?: emptyList()
            maxDevices.value = data.maxDevices
            loadError.value = null
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation ends the coroutine instead of showing up as a load error.
        throw e
    } catch (e: Exception) {
        if (generation == listGeneration.value) {
            val message = friendlyLoadError(e)
            // A full load shows the error inline; a refresh keeps the current list and only shows
            // a toast.
            if (showLoading) loadError.value = message else ToastManager.error(message)
        }
    }
    // Skipped on cancellation, because the rethrow leaves the function first.
    if (showLoading) isLoading.value = false
}
