/*
 * Finishes a feedback submission after a one-second pause: it sets the submitting flag to false,
 * shows a success toast and empties both fields.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import kotlinx.coroutines.delay

suspend fun submitFeedback(
    isSubmitting: MutableState<Boolean>,
    content: MutableState<String>,
    contact: MutableState<String>,
) {
    delay(1000)
    isSubmitting.value = false
    ToastManager.success("反馈已提交，感谢支持!")
    content.value = ""
    contact.value = ""
    // Waits a further 600 ms after clearing before Router.pop() leaves the screen.
    delay(600)
    Router.pop()
}
