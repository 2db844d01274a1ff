/*
 * Publishes a work through FollowReadApi, then on success resets the local work's audit fields,
 * marks it public and hides the publish control; other errors become a toast, and isPublishing is
 * cleared on every exit.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.FollowReadApi
import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import java.util.concurrent.CancellationException

internal suspend fun publishFollowWork(
    workGuid: String,
    workState: MutableState<ShowcaseWork?>,
    showPublish: MutableState<Boolean>,
    isPublishing: MutableState<Boolean>
) {
    try {
        FollowReadApi.publishWork(workGuid)
        workState.value = workState.value?.copy(e_audit_status = 0, audit_reason = null, is_public = true)
        showPublish.value = false
        ToastManager.success("已提交审核，审核通过后发布")
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing a failure toast.
        throw e
    } catch (e: Exception) {
        ToastManager.error(e.message ?: "发布失败，请重试")
    } finally {
        isPublishing.value = false
    }
}
