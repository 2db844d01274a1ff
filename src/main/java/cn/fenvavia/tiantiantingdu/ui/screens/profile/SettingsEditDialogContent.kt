/*
 * Draws placeholder text while the bound text is empty, then always draws the wrapped input
 * content.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/** 输入为空时在输入框内显示占位提示 */
@Composable
private fun SettingsEditDialogContent(
    field: SField,
    text: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    if (text.value.isEmpty()) {
        Text(
            text = when (field) {
                SField.Introduction -> "请输入简介"
                // Only Introduction and Birthday get a hint; every other field still emits a Text,
                // just with an empty string.
                SField.Birthday -> "yyyy-MM-dd"
                else -> ""
            },
            color = Theme.textTertiary,
            fontSize = 14.sp,
        )
    }
    inner()
}
