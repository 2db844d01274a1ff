package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

// Decoration box for the SMS code field: shows a placeholder while the code is empty.
internal fun smsCodePlaceholderContent(
    smsCode: MutableState<String>,
): @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
    if (smsCode.value.isEmpty()) {
        // Shown only while empty; innerTextField below must still be called exactly once, or the
        // field has no editable text.
        Text(
            text = "请输入验证码",
            color = Theme.textPlaceholder,
            fontSize = 14.sp,
        )
    }
    innerTextField()
}
