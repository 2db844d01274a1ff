/*
 * Loads one work's detail into the shared work state, tracking progress in isLoading and a message
 * for the user in loadError.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import cn.fenvavia.tiantiantingdu.data.FollowReadApi
import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork

internal suspend fun loadWork(
    workGuid: String,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    work: MutableState<ShowcaseWork?>
) {
    isLoading.value = true
    loadError.value = null
    var cancelled = false
    try {
        val result = FollowReadApi.workDetail(workGuid)
        // A null result and a thrown exception give different messages, and work keeps its earlier
        // value in both cases.
        if (result != null) {
            work.value = result
        } else {
            loadError.value = "加载失败"
        }
    } catch (e: CancellationException) {
        cancelled = true
        throw e
    } catch (e: Exception) {
        loadError.value = "网络错误，请重试"
    } finally {
        // After cancellation isLoading stays true; it is cleared only when the call completed or
        // failed.
        if (!cancelled) {
            isLoading.value = false
        }
    }
}
