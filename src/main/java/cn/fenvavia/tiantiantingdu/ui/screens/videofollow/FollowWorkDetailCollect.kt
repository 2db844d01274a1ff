/*
 * Sends a collect toggle for one work through FollowReadApi and merges the server's answer into
 * the shared work state, showing an error toast on failure. The isCollecting flag is cleared in
 * every outcome, so it can guard repeated taps while the request runs.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.data.FollowReadApi
import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

import java.util.concurrent.CancellationException

internal suspend fun toggleCollectWork(
    workGuid: String,
    work: MutableState<ShowcaseWork?>,
    isCollecting: MutableState<Boolean>
) {
    try {
        val response = FollowReadApi.toggleCollect(workGuid)
        if (response != null) {
            // If work holds null the response is dropped; a null is_collected flips the current
            // flag, so false becomes true.
            work.value?.let { current ->
                work.value = current.copy(
                    is_collected = response.is_collected ?: !current.is_collected,
                    collect_count = response.collect_count ?: current.collect_count
                )
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing a toast.
        throw e
    } catch (e: Exception) {
        ToastManager.error(e.message ?: "操作失败，请重试")
    } finally {
        isCollecting.value = false
    }
}
