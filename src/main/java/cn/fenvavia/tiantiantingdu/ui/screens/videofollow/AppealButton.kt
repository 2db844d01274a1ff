/*
 * Renders the appeal submit button: a click checks the reason text, sets the submitting flag, then
 * sends the appeal in the caller's coroutine scope. The submitting, reason and visibility states
 * belong to the caller, so the dialog around it sees the changes made here.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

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

@Composable
    internal fun AppealButton(
        scope: CoroutineScope,
        workGuid: String,
        submittingState: MutableState<Boolean>,
        reasonState: MutableState<String>,
        showAppealState: MutableState<Boolean>,
    ) {
        TextButton(
            onClick = {
                if (submittingState.value) return@TextButton
                val reason = reasonState.value
                if (reason.isBlank()) {
                    ToastManager.warning("请填写申诉理由")
                    return@TextButton
                }
                submittingState.value = true
                scope.launch {
                    try {
                        FollowReadApi.submitAppeal("follow_work", workGuid, reason)
                        ToastManager.success("申诉已提交")
                        // Only a successful submit hides the appeal UI and clears the reason; a
                        // failure keeps both so the user can retry.
                        showAppealState.value = false
                        reasonState.value = ""
                    } catch (e: CancellationException) {
                        // 协程取消需继续抛出
                        throw e
                    } catch (e: Exception) {
                        ToastManager.error(e.message ?: "申诉提交失败")
                    } finally {
                        // Runs on success, failure and cancellation, so the button never stays
                        // disabled.
                        submittingState.value = false
                    }
                }
            },
            enabled = !submittingState.value,
        ) {
            Text(
                text = if (submittingState.value) "提交中" else "提交",
                color = Theme.primary,
            )
        }
    }
