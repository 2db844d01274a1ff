/*
 * A password-change dialog that keeps both password fields, an error line and a submitting flag in
 * local state. Pressing confirm sets submitting, clears the previous error and launches
 * changePasswordSubmit with the state holders and onDismiss. That lets changePasswordSubmit close
 * the dialog or write an error and the busy flag back. While submitting, outside taps, the cancel
 * button and a second confirm are all ignored.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import kotlinx.coroutines.launch

/** 修改密码：原密码 + 新密码，提交后由 [changePasswordSubmit] 处理结果。 */
@Composable
fun ChangePasswordDialog(onDismiss: () -> Unit) {
    // This is a composition scope, so a submit still running is cancelled if the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()
    val oldPwd = remember { mutableStateOf("") }
    val newPwd = remember { mutableStateOf("") }
    // An empty string means no error, and the error line is hidden in that case.
    val errorMessage = remember { mutableStateOf("") }
    // Guards three exits at once: onDismissRequest, the confirm button and the cancel button all
    // check it.
    val submitting = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { if (!submitting.value) onDismiss() },
        title = { Text("修改密码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both fields mask their input with PasswordVisualTransformation and stay
                // single-line; the raw text stays in oldPwd and newPwd.
                OutlinedTextField(
                    value = oldPwd.value,
                    onValueChange = { oldPwd.value = it },
                    label = { Text("原密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                OutlinedTextField(
                    value = newPwd.value,
                    onValueChange = { newPwd.value = it },
                    label = { Text("新密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                // The message from the last submit stays visible until the next confirm clears it.
                if (errorMessage.value.isNotEmpty()) Text(errorMessage.value, color = Theme.danger, fontSize = 13.sp)
            }
        },
        confirmButton = {
            TextButton(
                enabled = !submitting.value,
                onClick = {
                    submitting.value = true
                    errorMessage.value = ""
                    scope.launch { changePasswordSubmit(onDismiss, oldPwd, newPwd, errorMessage, submitting) }
                },
            ) { Text(if (submitting.value) "提交中" else "确定", color = Theme.primary) }
        },
        dismissButton = { TextButton(enabled = !submitting.value, onClick = onDismiss) { Text("取消") } },
    )
}
