/*
 * A feedback form with a required description and an optional contact field. On submit it builds
 * one text from the two fields and sends it through the feedback module's submitFeedback, which is
 * imported as sendFeedback to keep it apart from this package's own submitFeedback. On success,
 * the local submitFeedback gets the busy flag and both field holders. On failure, the form is
 * unlocked again and an error toast is shown.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.ui.components.DetailTopBar
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import kotlinx.coroutines.launch
import cn.fenvavia.tiantiantingdu.ui.screens.feedback.submitFeedback as sendFeedback

/**
 * 意见反馈页：反馈内容与联系方式随当前日志一起上传；上传成功后清空表单并返回。
 */
@Composable
fun FeedbackScreen() {
    val scope = rememberCoroutineScope()
    val content = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    // Set to true on tap and cleared here only on failure; the success path hands it to the local
    // submitFeedback.
    val isSubmitting = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(Theme.background)) {
        DetailTopBar("意见反馈")
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(
                value = content.value,
                onValueChange = { content.value = it },
                label = { Text("问题描述") },
                minLines = 4,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = contact.value,
                onValueChange = { contact.value = it },
                label = { Text("联系方式（选填）") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Tells the user before submitting what is sent along with the text.
            Text("提交后我们会收到你的反馈内容、设备信息及最近的运行日志。", color = Theme.textTertiary, fontSize = 11.sp)
            // Disabled while the description is blank (empty or only whitespace) or a submit is
            // running. The contact field alone cannot enable it.
            Button(
                enabled = content.value.isNotBlank() && !isSubmitting.value,
                onClick = {
                    isSubmitting.value = true
                    val text = content.value.trim() + contact.value.trim().let { if (it.isEmpty()) "" else "\n联系方式：$it" }
                    scope.launch {
                        // The text is fixed at tap time, so edits made during the upload are not
                        // sent. For example, content " crash " and contact "qq1" give
                        // "crash\n联系方式：qq1", and an empty contact adds nothing.
                        if (sendFeedback("意见反馈", text).isSuccess) {
                            submitFeedback(isSubmitting, content, contact)
                        } else {
                            // Unlocks the form but keeps both fields, so the user can retry
                            // without retyping.
                            isSubmitting.value = false
                            ToastManager.error("提交失败，请稍后重试")
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (isSubmitting.value) "提交中…" else "提交") }
        }
    }
}
