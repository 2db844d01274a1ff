/*
 * A submit button for a profile appeal, written as a class so it can be passed wherever a
 * composable lambda is expected. A click trims the reason from shared state and rejects a blank
 * reason with a warning toast. Otherwise it sets the submitting flag and launches the API call in
 * the given scope. While that flag is set, the button is disabled and shows a different label. On
 * success, the appeal panel flag is cleared and the reason is reset.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.editprofile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.FollowReadApi
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AppealSubmitButton(
    private val scope: CoroutineScope,
    private val userGuid: String,
    private val isSubmittingProfileAppeal: MutableState<Boolean>,
    private val profileAppealReason: MutableState<String>,
    private val showProfileAppeal: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = {
                if (isSubmittingProfileAppeal.value) return@TextButton
                val reason = profileAppealReason.value.trim()
                if (reason.isEmpty()) {
                    ToastManager.warning("请填写申诉理由")
                    return@TextButton
                }
                isSubmittingProfileAppeal.value = true
                scope.launch {
                    try {
                        FollowReadApi.submitAppeal("profile", userGuid, reason)
                        ToastManager.success("申诉已提交")
                        showProfileAppeal.value = false
                        profileAppealReason.value = ""
                    } catch (e: CancellationException) {
                        // This is rethrown so that cancelling the scope stops the coroutine
                        // instead of showing the failure toast, and the finally block still clears
                        // the flag.
                        throw e
                    } catch (_: Exception) {
                        ToastManager.error("申诉提交失败")
                    } finally {
                        isSubmittingProfileAppeal.value = false
                    }
                }
            },
            enabled = !isSubmittingProfileAppeal.value,
        ) {
            Text(
                if (isSubmittingProfileAppeal.value) "提交中" else "提交",
                color = Theme.primary,
            )
        }
    }
}
