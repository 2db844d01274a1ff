/*
 * Shows a full-screen form for adding a textbook entry: a title, a unit, a page and a body of
 * sentences, where the body can be filled from a picked image. AddTextbookSheet only wraps
 * AddTextbookContent in a Dialog. The content keeps every form value in remembered Compose state
 * and checks the values when the user submits. It then passes the four strings to
 * ScanRepository.addTextbook from a coroutine. The title is changed through TitleEditDialog, which
 * hands back raw text for the caller to trim and range-check, while FieldBox draws the single-line
 * unit and page inputs.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.fenvavia.tiantiantingdu.data.ScanRepository
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** 添加教材：全屏 Dialog。 */
@Composable
fun AddTextbookSheet(
    onDismiss: () -> Unit,
    onAdded: () -> Unit,
    prefillUnitName: String? = null,
    prefillPageName: String? = null,
) {
    // With usePlatformDefaultWidth = false the dialog content can fill the whole screen width. A
    // back press or any other dismiss request goes straight to the caller's onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The prefill values are passed through unchanged; null means the matching field starts
        // empty.
        AddTextbookContent(onDismiss, onAdded, prefillUnitName, prefillPageName)
    }
}

@Composable
private fun AddTextbookContent(
    onDismiss: () -> Unit,
    onAdded: () -> Unit,
    prefillUnitName: String?,
    prefillPageName: String?,
) {
    // The scope is tied to this composition, so the recognition and submit coroutines are
    // cancelled when the dialog leaves the screen. That is why the submit handler rethrows
    // CancellationException instead of showing it as an error toast.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // remember reads its initial value only on first composition, so later changes to
    // prefillUnitName or prefillPageName do not reach an open form. The default title is submitted
    // as-is if the user never edits it.
    var textTitle by remember { mutableStateOf("我的文章 1") }
    var unitInput by remember { mutableStateOf(prefillUnitName ?: "") }
    var pageInput by remember { mutableStateOf(prefillPageName ?: "") }
    var sentenceValue by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }
    // The MutableState object is kept alongside the delegated var because a delegated property
    // cannot be passed by reference. recognizeFromImage receives this same object, and the
    // recognize button reads it through isRecognizing.
    val isRecognizingState = remember { mutableStateOf(false) }
    var isRecognizing by isRecognizingState
    var showTitleDialog by remember { mutableStateOf(false) }

    // 系统 Photo Picker：选图后 OCR 识别句子
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The recognized text is assigned to sentenceValue, replacing whatever was typed before
        // rather than appending to it.
        scope.launch {
            recognizeFromImage(isRecognizingState, context, uri, onResult = { text -> sentenceValue = text })
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        // 顶部导航：返回 | 名称编辑 | 提交
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().height(44.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow closes at once with no confirmation, so any typed input is discarded.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, modifier = Modifier.size(28.dp).clickable { onDismiss() }, tint = Theme.textPrimary)
            // This spacer and the one after the title have equal weight, so the title row stays
            // centred between the back arrow and the submit button.
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier.clickable { showTitleDialog = true },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(textTitle, fontSize = 16.sp, color = Theme.textPrimary, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Icon(Icons.Filled.Edit, null, modifier = Modifier.size(12.dp), tint = Theme.textSecondary)
            }
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(if (isSubmitting) Theme.primary.copy(alpha = 0.6f) else Theme.primary)
                    .clickable(enabled = !isSubmitting) {
                        // The checks run in the order body, unit, page, so only the first failing
                        // one shows a toast. Blank input counts as empty: "  " fails, while " 3 "
                        // passes and is sent untrimmed.
                        if (sentenceValue.trim().isEmpty()) { ToastManager.warning("请输入或识别句子内容"); return@clickable }
                        if (unitInput.trim().isEmpty()) { ToastManager.warning("单元不能为空"); return@clickable }
                        if (pageInput.trim().isEmpty()) { ToastManager.warning("页码不能为空"); return@clickable }
                        // Setting the flag before launching disables this clickable on the next
                        // recomposition and swaps the label for a spinner.
                        isSubmitting = true
                        // The flag is cleared on both the success and the error path because the
                        // catch swallows every Exception other than cancellation. On success,
                        // onAdded and onDismiss run before the flag is cleared.
                        scope.launch {
                            try {
                                // If this call throws, the toast shows the exception message, or
                                // the fallback text when the message is null.
                                ScanRepository.addTextbook(textTitle, unitInput, pageInput, sentenceValue)
                                ToastManager.success("提交成功")
                                onAdded(); onDismiss()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                ToastManager.error(e.message ?: "提交失败")
                            }
                            isSubmitting = false
                        }
                    }.padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // The background drops to 60% alpha at the same time as the spinner appears,
                // showing the button is disabled.
                if (isSubmitting) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("提交", fontSize = 14.sp, color = Color.White, fontWeight = FontWeight.Medium)
                }
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // 拍照识别
            Box(
                modifier = Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(10.dp)).background(Theme.primary)
                    .clickable(enabled = !isRecognizing) {
                        // ImageOnly limits the system picker to images. This click is disabled
                        // while isRecognizing is true, so a second picker cannot open during a
                        // recognition.
                        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                contentAlignment = Alignment.Center,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (isRecognizing) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                        Text("识别中...", fontSize = 16.sp, color = Color.White)
                    } else {
                        Icon(Icons.Filled.CameraAlt, null, modifier = Modifier.size(20.dp), tint = Color.White)
                        Text("拍照识别文章", fontSize = 16.sp, color = Color.White)
                    }
                }
            }

            // 单元
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("单元", fontSize = 14.sp, color = Theme.textPrimary, modifier = Modifier.width(40.dp))
                // Edits are stored raw; trimming happens only inside the submit checks.
                FieldBox(value = unitInput, placeholder = "请输入单元名") { unitInput = it }
            }
            // 页码
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("页码", fontSize = 14.sp, color = Theme.textPrimary, modifier = Modifier.width(40.dp))
                FieldBox(value = pageInput, placeholder = "请输入页码名") { pageInput = it }
            }

            // 内容编辑
            Box(
                modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp)
                    .clip(RoundedCornerShape(10.dp)).background(Theme.fieldBackground).padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Unlike FieldBox, this field is multi-line, matching the hint's
                // one-sentence-per-line format. The hint is drawn in the decoration box only while
                // the value is empty, underneath the inner text field.
                BasicTextField(
                    value = sentenceValue,
                    onValueChange = { sentenceValue = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Theme.textPrimary, fontSize = 14.sp),
                    cursorBrush = SolidColor(Theme.primary),
                    decorationBox = { inner ->
                        if (sentenceValue.isEmpty()) {
                            Text(
                                "句子导入失败原因可能是：\n1. 格式不正确，仅支持每一行一个句子。\n2. 句子过长，每个句子限制100个字符。",
                                fontSize = 13.sp, color = Theme.textSecondary,
                            )
                        }
                        inner()
                    },
                )
            }
        }
    }

    // 文章名编辑二级弹窗
    if (showTitleDialog) {
        // The dialog leaves composition when showTitleDialog is false, so its remembered text is
        // seeded afresh from the current textTitle each time it opens.
        TitleEditDialog(
            initial = textTitle,
            onDismiss = { showTitleDialog = false },
            onConfirm = { newTitle ->
                val trimmed = newTitle.trim()
                if (trimmed.isEmpty() || trimmed.length > 10) ToastManager.warning("名称长度在1-10之间")
                else textTitle = trimmed
                showTitleDialog = false
            },
        )
    }
}

/**
 * FieldBox is stateless: the caller owns the value and its change callback. The placeholder sits
 * in the same box as the inner field and shows only while value is empty.
 */
@Composable
private fun FieldBox(value: String, placeholder: String, onValueChange: (String) -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Theme.fieldBackground).padding(10.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Theme.textPrimary, fontSize = 14.sp),
            cursorBrush = SolidColor(Theme.primary),
            singleLine = true,
            decorationBox = { inner ->
                if (value.isEmpty()) Text(placeholder, fontSize = 14.sp, color = Theme.textPlaceholder)
                inner()
            },
        )
    }
}

/** 名称编辑二级弹窗（自绘） */
@Composable
fun TitleEditDialog(
    initial: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // remember has no key here, so initial is read only when the dialog first enters composition.
    // Callers reopen it to pick up a new title.
    var text by remember { mutableStateOf(initial) }
    // Default DialogProperties are used here, so this small dialog keeps the platform width,
    // unlike the full-screen outer sheet.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("修改教材名称", fontSize = 16.sp, color = Theme.textPrimary, fontWeight = FontWeight.Medium)
            Box(
                modifier = Modifier.fillMaxWidth().height(50.dp)
                    .clip(RoundedCornerShape(12.dp)).background(Theme.fieldBackground).padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                BasicTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Theme.textPrimary, fontSize = 16.sp),
                    cursorBrush = SolidColor(Theme.primary),
                    singleLine = true,
                    decorationBox = { inner ->
                        if (text.isEmpty()) Text("请输入名称", fontSize = 16.sp, color = Theme.textPlaceholder)
                        inner()
                    },
                )
            }
        // 取消 | 确定 · 按钮间距 12
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Cancel only calls onDismiss, so the edited text is dropped and the caller's title
            // stays unchanged.
            Box(
                modifier = Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(22.dp)).background(Color(0xFFF5F5F5)).clickable { onDismiss() },
                contentAlignment = Alignment.Center,
            ) { Text("取消", fontSize = 15.sp, color = Color(0xFF666666)) }
            // onConfirm receives the untrimmed text. Trimming, length checks and closing the
            // dialog are all left to the caller.
            Box(
                modifier = Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(22.dp)).background(Theme.primary).clickable { onConfirm(text) },
                contentAlignment = Alignment.Center,
            ) { Text("确定", fontSize = 15.sp, color = Color.White, fontWeight = FontWeight.Bold) }
        }
        }
    }
}
