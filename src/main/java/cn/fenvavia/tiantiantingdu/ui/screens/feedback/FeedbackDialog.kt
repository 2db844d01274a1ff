/*
 * Shows a modal feedback form whose title and category choices depend on the scene, then hands the
 * chosen category and trimmed description to submitFeedback in a coroutine. All dialog state lives
 * in remembered values: the form shows until a submission finishes, then a result message replaces
 * it until acknowledged. Acknowledging a success closes the dialog, while acknowledging a failure
 * brings the form back with the earlier input kept. Outside taps, back presses and the cancel
 * button are ignored while a submission is running.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

/**
 * The when has no else branch, so adding a scene value requires a matching heading here before the
 * code compiles.
 */
private fun sceneTitle(scene: FeedbackScene): String = when (scene) {
    FeedbackScene.LOGIN   -> "登录反馈"
    FeedbackScene.GENERAL -> "意见反馈"
}

/**
 * Every list here is non-empty, which the dialog relies on when it takes the first entry as the
 * default category.
 */
private fun sceneOptions(scene: FeedbackScene): List<String> = when (scene) {
    FeedbackScene.LOGIN -> listOf("登录不上 / 验证码收不到", "键盘呼不出 / 输入异常", "App 闪退", "界面显示异常", "其他问题")
    FeedbackScene.GENERAL -> listOf("功能异常 / 闪退", "内容 / 课程问题", "播放 / 投屏问题", "功能建议", "其他问题")
}

/**
 * 通用反馈弹窗。scene 决定标题与可选的反馈类型。
 */
@Composable
fun FeedbackDialog(
    scene: FeedbackScene,
    onDismiss: () -> Unit,
) {
    // Keyed on scene, so the option list is rebuilt if the same dialog instance is recomposed with
    // another scene.
    val options = remember(scene) { sceneOptions(scene) }
    // Seeded from options.first(), so the dropdown always starts with a category selected and the
    // form never submits a null type.
    var selectedType by remember { mutableStateOf(options.first()) }
    var content by remember { mutableStateOf("") }
    var expanded by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    // A non-null value switches the dialog from the form to the result view; succeeded decides
    // what acknowledging that result does.
    var resultMsg by remember { mutableStateOf<String?>(null) }
    var succeeded by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Guarding on submitting keeps the dialog open until the in-flight request resolves and its
    // result message can be shown.
    Dialog(onDismissRequest = { if (!submitting) onDismiss() }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = sceneTitle(scene),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF333333),
            )

            // When a result exists, only the title, message and acknowledge button are drawn, and
            // the early return skips the whole form.
            resultMsg?.let { msg ->
                Text(text = msg, fontSize = 14.sp, color = Color(0xFF666666))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Clearing resultMsg first means a failed attempt falls back to the form with
                    // the selected type and text still in place for a retry.
                    TextButton(onClick = {
                        resultMsg = null
                        if (succeeded) onDismiss()
                    }) { Text("好的") }
                }
                return@Column
            }

            Text(text = "反馈类型", fontSize = 14.sp, color = Color(0xFF666666))
            // The Box gives the DropdownMenu an anchor, so the menu opens attached to the
            // clickable row above it.
            Box {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFFF5F6F8))
                        .clickable { expanded = true }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(text = selectedType, fontSize = 15.sp, color = Color(0xFF333333))
                    Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = Color(0xFF999999))
                }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    options.forEach { opt ->
                        DropdownMenuItem(
                            text = { Text(opt) },
                            onClick = { selectedType = opt; expanded = false },
                        )
                    }
                }
            }

            Text(text = "问题描述", fontSize = 14.sp, color = Color(0xFF666666))
            TextField(
                value = content,
                onValueChange = { content = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp)
                    .clip(RoundedCornerShape(10.dp)),
                placeholder = { Text("请详细描述你遇到的问题…") },
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color(0xFFF5F6F8),
                    unfocusedContainerColor = Color(0xFFF5F6F8),
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )

            Text(
                text = "提交后我们会收到你的反馈内容、设备型号、系统版本及最近的运行/错误日志，仅用于故障诊断与服务改进。",
                fontSize = 11.sp,
                color = Color(0xFF999999),
            )

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(
                    onClick = { if (!submitting) onDismiss() },
                    content = { Text("取消") },
                    modifier = Modifier,
                )
                Spacer(modifier = Modifier.height(0.dp))
                // Submission needs non-blank text and no request in flight. For example, "   "
                // keeps the button disabled, and disabling it after the first tap prevents double
                // sends.
                TextButton(
                    enabled = content.isNotBlank() && !submitting,
                    onClick = {
                        submitting = true
                        val type = selectedType
                        val text = content.trim()
                        scope.launch {
                            // The scope comes from rememberCoroutineScope, so this coroutine is
                            // cancelled if the dialog leaves composition before submitFeedback
                            // returns.
                            val result = submitFeedback(type, text)
                            // Clearing submitting and setting succeeded before resultMsg means the
                            // result view appears with dismissal re-enabled and the correct
                            // acknowledge behaviour.
                            submitting = false
                            succeeded = result.isSuccess
                            resultMsg = if (result.isSuccess) "提交成功，感谢你的反馈" else "提交失败，请稍后重试"
                        }
                    },
                    content = {
                        if (submitting) {
                            // The spinner sits inside the button only while a request is running,
                            // next to the label, as the visible sign that tapping is disabled.
                            CircularProgressIndicator(
                                modifier = Modifier.padding(end = 6.dp).size(14.dp),
                                strokeWidth = 1.5.dp,
                            )
                        }
                        Text("提交")
                    },
                )
            }
        }
    }
}
