/*
 * Sends a profile appeal and updates the dialog state: success shows a toast, closes the dialog
 * and clears the reason; failure shows an error toast only.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.FollowReadApi
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import java.util.concurrent.CancellationException

internal suspend fun submitProfileAppeal(
    guid: String,
    reason: String,
    showProfileAppeal: MutableState<Boolean>,
    profileAppealReason: MutableState<String>,
    isSubmittingProfileAppeal: MutableState<Boolean>,
) {
    try {
        FollowReadApi.submitAppeal("profile", guid, reason)
        ToastManager.success("申诉已提交")
        showProfileAppeal.value = false
        profileAppealReason.value = ""
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ToastManager.error("申诉提交失败")
    } finally {
        isSubmittingProfileAppeal.value = false
    }
}
