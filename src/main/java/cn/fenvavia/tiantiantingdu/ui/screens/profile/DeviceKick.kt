/*
 * Asks the server to sign out one device, then drops it from the shared list or ends the local
 * session if it is this device, clearing kickingGuid on every exit.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.fenvavia.tiantiantingdu.data.AuthRepository
import cn.fenvavia.tiantiantingdu.data.DeviceInfoItem
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.model.UserInfo
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * 踢下线设备 ——
 * 1. 踢非当前设备后立即从列表移除 + 提升列表代号
 * 2. 踢当前设备时延迟 600ms 后清 session
 * 3. 结束后重置 kickingGuid
 */
internal suspend fun kickDevice(
    item: DeviceInfoItem,
    isCurrentDevice: Boolean,
    user: State<UserInfo?>,
    devices: MutableState<List<DeviceInfoItem>>,
    listGeneration: MutableState<Long>,
    kickingGuid: MutableState<String?>,
) {
    try {
        // Null guids are sent as empty strings.
        AuthRepository.kickDevice(
            user.value?.guid ?: "",
            item.guid ?: "",
        )
        if (!isCurrentDevice) {
            devices.value = devices.value.filter { it.guid != item.guid }
            // Bumping the generation gives observers a new value even when filtering removed
            // nothing.
            listGeneration.value = listGeneration.value + 1
            ToastManager.success("已下线")
        } else {
            ToastManager.success("已下线本机")
            // signOut runs only after a 600 ms pause following the toast.
            delay(600)
            SessionManager.signOut()
        }
    } catch (e: CancellationException) {
        // Reset here because rethrowing skips the final reset.
        kickingGuid.value = null
        throw e
    } catch (e: Exception) {
        // On failure the device list stays unchanged.
        ToastManager.error(e.message ?: "操作失败,请重试")
    }
    kickingGuid.value = null
}
