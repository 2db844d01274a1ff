/*
 * Shows a modal dialog that permanently deletes the signed-in account once the user proves control
 * of their phone number by SMS. The user taps the send button, which calls sendCode; sendCode asks
 * AuthRepository for a code and then starts a 60-second resend countdown. Next the user types up
 * to six digits and confirms; confirmDelete checks the code, cancels the account and then calls
 * onDeleted. All state lives in remembered Compose state and is read directly by the UI. Both
 * requests run in a scope tied to the composition, so closing the dialog cancels any request still
 * in flight.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import cn.fenvavia.tiantiantingdu.data.AuthRepository
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The phone may be null or blank. In that case the dialog still opens, but it shows an explanation
 * instead of the code input, and confirming only sets an inline error. onDismiss and onDeleted are
 * plain callbacks, so the caller decides whether the dialog stays shown.
 */
@Composable
fun DeleteAccountDialog(
    phone: String?,
    onDismiss: () -> Unit,
    onDeleted: () -> Unit
) {
    // This scope is cancelled when the dialog leaves composition. Any pending countdown loop or
    // request coroutine stops with it.
    val scope = rememberCoroutineScope()
    var smsCode by remember { mutableStateOf("") }
    // Holds the seconds left before a new code can be requested. A value of 0 means sending is
    // allowed, and the send button reads this value to choose its label.
    var countdown by remember { mutableIntStateOf(0) }
    // While true, the code locks the back, close and cancel dismiss paths and swaps the confirm
    // label for a spinner, so the user cannot leave halfway through deletion.
    var submitting by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    // Any failure message, shown under the inputs. Sending, confirming and each edit of the code
    // field reset it to null.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // The value is trimmed once here and reused for display, for sending the code and for
    // verifying it, so all three always use the same number.
    val trimmedPhone = phone?.trim().orEmpty()
    val hasPhone = trimmedPhone.isNotEmpty()
    // Masking only applies to numbers of 11 or more characters. For example, "12345678901" becomes
    // "123" + "****" + "8901" = "123****8901". Shorter values are shown unmasked.
    val maskedPhone = if (trimmedPhone.length >= 11) {
        trimmedPhone.substring(0, 3) + "****" + trimmedPhone.substring(trimmedPhone.length - 4)
    } else {
        trimmedPhone
    }

    // The back press and the system dismiss request are ignored while submitting. Clicks outside
    // the dialog are turned off entirely, so only the close icon, the cancel button or the back
    // press can close it.
    Dialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        properties = DialogProperties(dismissOnClickOutside = false)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Theme.radiusLarge))
                .background(Theme.cardBackground)
        ) {
            // ── Header ──
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(100.dp)
                    .background(Brush.linearGradient(listOf(Theme.primary, Color(0xFF6F81FF))))
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.25f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Filled.PersonRemove,
                            contentDescription = null,
                            tint = Color.White
                        )
                    }
                    Text(
                        text = "注销账号",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The close icon is removed during submission rather than disabled. This matches
                // the guard in onDismissRequest.
                if (!submitting) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(8.dp)
                            .size(20.dp)
                            .clickable { onDismiss() },
                        tint = Color.White.copy(alpha = 0.9f)
                    )
                }
            }

            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Theme.radiusMedium))
                        .background(Theme.danger.copy(alpha = 0.08f))
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.ErrorOutline,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Theme.danger
                    )
                    Text(
                        text = "注销为永久操作，账号及全部数据将被删除且无法恢复。请输入验证码确认本人操作。",
                        color = Theme.danger,
                        fontSize = 13.sp,
                        lineHeight = 19.sp
                    )
                }

                // Without a phone number, no SMS verification is possible. The input row is
                // therefore replaced by guidance text, and confirmDelete still guards against this
                // case.
                if (!hasPhone) {
                    Text(
                        text = "当前账号未绑定手机号，无法完成安全验证。请先绑定手机号后再注销。",
                        color = Theme.danger,
                        fontSize = 13.sp,
                        lineHeight = 19.sp
                    )
                } else {
                    Text(
                        text = "验证码将发送至 $maskedPhone",
                        color = Theme.textTertiary,
                        fontSize = 13.sp
                    )
                    val codeBg = Color(0xFFF5F7FA)
                    // Sending is allowed only when no countdown is running and no request is
                    // pending. The send button uses this value for its color and its clickable
                    // state.
                    val canSend = countdown == 0 && !sending
                    // The guard repeats the canSend check, so a second tap landing before
                    // recomposition cannot start a duplicate request.
                    fun sendCode() {
                        if (!hasPhone || countdown > 0 || sending) return
                        sending = true
                        errorMessage = null
                        // If the request fails, the error message is shown, sending is cleared and
                        // the coroutine returns early, so no countdown starts and the user can
                        // retry at once.
                        scope.launch {
                            try {
                                AuthRepository.sendSmsCode(trimmedPhone)
                                ToastManager.success("验证码已发送")
                            } catch (t: Throwable) {
                                errorMessage = t.message ?: "验证码发送失败，请稍后重试"
                                sending = false
                                return@launch
                            }
                            sending = false
                            // The countdown only starts after a successful send. With 60 and a
                            // one-second delay per pass, the loop runs 60 times, and the label
                            // reads from "60s" down to "1s" before going back to the send text.
                            countdown = 60
                            // Tick the resend countdown once per second while the dialog is alive
                            while (countdown > 0 && isActive) {
                                delay(1_000)
                                countdown--
                            }
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .clip(RoundedCornerShape(Theme.radiusMedium))
                                .background(codeBg)
                                .padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Sms,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = Theme.textTertiary
                            )
                            // The code is held as digits only, at most six. For example, pasting
                            // "12a3456789" first filters to "123456789" and then take(6) keeps
                            // "123456".
                            BasicTextField(
                                value = smsCode,
                                onValueChange = {
                                    smsCode = it.filter { c -> c.isDigit() }.take(6)
                                    if (errorMessage != null) errorMessage = null
                                },
                                modifier = Modifier.weight(1f),
                                textStyle = TextStyle(color = Color(0xFF333333), fontSize = 14.sp),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true,
                                cursorBrush = SolidColor(Theme.primary),
                                decorationBox = { inner ->
                                    if (smsCode.isEmpty()) {
                                        Text(text = "请输入验证码", color = Theme.textTertiary, fontSize = 14.sp)
                                    }
                                    inner()
                                }
                            )
                        }
                        Box(
                            modifier = Modifier
                                .height(44.dp)
                                .clip(RoundedCornerShape(Theme.radiusMedium))
                                .background(if (canSend) Theme.primary.copy(alpha = 0.1f) else Color(0xFFF0F0F0))
                                .clickable(enabled = canSend) { sendCode() }
                                .padding(horizontal = 14.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The spinner replaces the label during the send request. Once sent,
                            // the label shows the seconds remaining.
                            if (sending) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    color = Theme.primary,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Text(
                                    text = if (countdown > 0) "${countdown}s" else "获取验证码",
                                    color = if (canSend) Theme.primary else Theme.textTertiary,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                    }
                }

                errorMessage?.let {
                    Text(text = it, color = Theme.danger, fontSize = 12.sp)
                }

                // Enabling confirm does not depend on the code being filled in. An empty code is
                // caught inside confirmDelete and reported inline instead.
                val confirmEnabled = hasPhone && !submitting
                // Because the field filters input to digits, isBlank here is true only when
                // nothing has been entered. The early returns set a message without touching
                // submitting.
                fun confirmDelete() {
                    if (submitting) return
                    if (!hasPhone) {
                        errorMessage = "当前账号未绑定手机号，请先绑定后再注销"
                        return
                    }
                    if (smsCode.isBlank()) {
                        errorMessage = "请输入验证码"
                        return
                    }
                    submitting = true
                    errorMessage = null
                    // The two calls run in order. If phonecodeCheck throws, cancelAccount is never
                    // reached, and the thrown message, or a fallback text, is shown. onDeleted
                    // runs only after both calls succeed.
                    scope.launch {
                        try {
                            AuthRepository.phonecodeCheck(trimmedPhone, smsCode.trim())
                            AuthRepository.cancelAccount(1)
                            ToastManager.success("账号已注销")
                            onDeleted()
                        } catch (t: Throwable) {
                            errorMessage = t.message ?: "账号注销失败，请稍后重试"
                        } finally {
                            // Runs on both success and failure, so the buttons unlock again if the
                            // caller keeps the dialog shown after onDeleted.
                            submitting = false
                        }
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(RoundedCornerShape(22.dp))
                            .background(Color(0xFFF5F5F5))
                            .clickable(enabled = !submitting) { onDismiss() },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "取消",
                            color = Theme.textSecondary,
                            fontSize = 15.sp
                        )
                    }
                    // The confirm button turns grey and stops taking clicks when there is no phone
                    // number or while a request runs.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(RoundedCornerShape(22.dp))
                            .background(if (confirmEnabled) Theme.danger else Color(0xFFDDDDDD))
                            .clickable(enabled = confirmEnabled) { confirmDelete() },
                        contentAlignment = Alignment.Center
                    ) {
                        // The spinner stands in for the label during submission. This is the only
                        // sign that deletion is in progress.
                        if (submitting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(
                                text = "确认注销",
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}
