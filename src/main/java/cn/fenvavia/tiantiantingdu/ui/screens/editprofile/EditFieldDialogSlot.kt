/*
 * A decoration slot for a text field that draws a tertiary-coloured placeholder while the bound
 * text is empty, then draws the inner field.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.editprofile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/** 输入框为空时显示的占位文字（仅简介字段有内容） */
internal class EditFieldDialogSlot(
    private val field: EditField,
    private val textState: MutableState<String>,
) : @Composable (@Composable () -> Unit) -> Unit {
    @Composable
    override fun invoke(inner: @Composable () -> Unit) {
        if (textState.value.isEmpty()) {
            val ph = when (field) {
                EditField.Introduction -> "简单介绍一下自己..."
                else -> ""
            }
            Text(ph, color = Theme.textTertiary, fontSize = 14.sp)
        }
        // The inner field is composed every time, whether or not the placeholder is shown, so the
        // field stays editable.
        inner()
    }
}
