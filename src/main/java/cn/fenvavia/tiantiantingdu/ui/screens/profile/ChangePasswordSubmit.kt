/*
 * Runs the password change using the dialog's state holders. On success it shows a toast and
 * closes the dialog. On failure it writes a message into errorMessage for the dialog to show.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.data.AuthRepository
import cn.fenvavia.tiantiantingdu.data.net.ApiException
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

// Submits the password change from ChangePasswordDialog and always clears the submitting flag afterwards.
internal suspend fun changePasswordSubmit(
    onDismiss: () -> Unit,
    oldPwd: MutableState<String>,
    newPwd: MutableState<String>,
    errorMessage: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    try {
        AuthRepository.editPassword(oldPwd.value, newPwd.value)
        ToastManager.success("密码修改成功")
        onDismiss()
    } catch (e: Exception) {
        // Non-API exceptions and null messages fall back to the generic text.
        errorMessage.value = (e as? ApiException)?.message ?: "修改失败"
    }
    submitting.value = false
}
