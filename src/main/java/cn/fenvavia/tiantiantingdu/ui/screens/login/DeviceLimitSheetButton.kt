/*
 * Returns the confirm button for taking one device offline. A click clears pendingKick, then a
 * coroutine marks the device in kickingGuid and calls AuthRepository.kickDevice. On success it
 * drops the device from the view model's list and retries the pending login. The shared
 * MutableState values carry progress and failure back to the caller.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.data.AuthRepository
import cn.fenvavia.tiantiantingdu.data.DeviceLimitDevice
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun deviceLimitSheetButton(
    scope: CoroutineScope,
    device: DeviceLimitDevice,
    vm: LoginViewModel,
    pendingKick: MutableState<DeviceLimitDevice?>,
    kickingGuid: MutableState<String?>,
    showRetryFailed: MutableState<Boolean>,
): @Composable () -> Unit = {
    TextButton(
        onClick = {
            pendingKick.value = null
            scope.launch {
                // A row whose guid equals this value shows its kicking state.
                kickingGuid.value = device.guid
                try {
                    val deviceLimitUserGuid =
                        vm.state.value.deviceLimitUserGuid
                    AuthRepository.kickDevice(deviceLimitUserGuid, device.guid)
                    vm.removeDeviceFromList(device.guid)
                    ToastManager.success("已下线")
                    ToastManager.show("正在登录...")
                    val started = vm.retryPendingLogin()
                    // False means the login retry never started, so the failure flag is raised.
                    if (!started) {
                        showRetryFailed.value = true
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope ends the coroutine and is not shown as
                    // an error toast.
                    throw e
                } catch (e: Exception) {
                    ToastManager.error(e.message ?: "操作失败，请重试")
                } finally {
                    // Runs on success, failure and cancellation, so no row is left in the kicking
                    // state.
                    kickingGuid.value = null
                }
            }
        },
        content = { Text("下线") },
    )
}
