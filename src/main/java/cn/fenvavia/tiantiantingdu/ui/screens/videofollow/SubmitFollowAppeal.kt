/*
 * Sends an appeal for a follow work and updates the shared dialog state from the outcome. On
 * success it shows a toast and clears the pending work and the reason. On failure it shows the
 * error message. Whatever the outcome, it resets the submitting flag.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.data.FollowReadApi
import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

import java.util.concurrent.CancellationException

private suspend fun submitFollowAppeal(
    guid: String,
    reason: String,
    pendingAppealWork: MutableState<ShowcaseWork?>,
    appealReason: MutableState<String>,
    isSubmittingAppeal: MutableState<Boolean>
) {
    try {
        FollowReadApi.submitAppeal(
            targetType = "follow_work",
            targetGuid = guid,
            reason = reason
        )
        ToastManager.success("申诉已提交")
        pendingAppealWork.value = null
        appealReason.value = ""
    } catch (e: CancellationException) {
        // Cancellation must propagate to the coroutine scope
        throw e
    } catch (e: Exception) {
        ToastManager.error(e.message ?: "申诉提交失败")
    } finally {
        // Runs after success, failure or cancellation.
        isSubmittingAppeal.value = false
    }
}
