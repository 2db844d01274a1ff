/*
 * Sends one appeal for a guid and reason through FollowReadApi. It then reports the outcome with a
 * toast and updates the shared appeal state.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.FollowReadApi
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import java.util.concurrent.CancellationException

internal class SubmitAppealTask(
    private val guid: String,
    private val reason: String,
    private val pendingAppeal: MutableState<FollowItem?>,
    private val appealReason: MutableState<String>,
    private val isSubmittingAppeal: MutableState<Boolean>,
) {
    suspend fun submit() {
        try {
            FollowReadApi.submitAppeal("daily_follow", guid, reason)
            ToastManager.success("申诉已提交")
            setPendingAppeal(pendingAppeal, null)
            setAppealReason(appealReason, "")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure, pendingAppeal and appealReason are left as they are, so the entered data
            // stays for another attempt.
            ToastManager.error(e.message ?: "申诉提交失败")
        } finally {
            setSubmittingAppeal(isSubmittingAppeal, false)
        }
    }
}
