/*
 * Submits an appeal with a reason for one textbook through ScanRepository. On success it toasts,
 * closes the appeal dialog by clearing its target and empties the reason.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.ScanRepository
import cn.fenvavia.tiantiantingdu.data.model.ScanTextbookItem
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import java.util.concurrent.CancellationException

/**
 * 提交申诉，成功后关闭申诉弹窗并清空原因。
 */
suspend fun scanSubmitAppealEffect(
    guid: String,
    reason: String,
    appealTarget: MutableState<ScanTextbookItem?>,
    appealReason: MutableState<String>,
    isSubmittingAppeal: MutableState<Boolean>,
) {
    try {
        try {
            ScanRepository.submitAppeal(guid, reason)
            ToastManager.success("申诉已提交")
            // A null target is what closes the dialog.
            appealTarget.value = null
            appealReason.value = ""
        } catch (e: CancellationException) {
            // Cancellation is passed on rather than shown as a failed submit.
            throw e
        } catch (e: Exception) {
            // On failure the target and reason stay set, so the user can resubmit the same text.
            ToastManager.error(e.message ?: "申诉提交失败")
        }
    } finally {
        // Always clears the submitting flag, even on cancellation.
        isSubmittingAppeal.value = false
    }
}
