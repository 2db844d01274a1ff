package cn.fenvavia.tiantiantingdu.ui.screens.scan

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.ui.theme.Theme

// Decoration box of the title field: shows a placeholder while the text is empty
@Composable
internal fun TitleEditDialogContent(
    titleValue: MutableState<String>,
    innerTextField: @Composable () -> Unit,
) {
    if (titleValue.value.isEmpty()) {
        Text(
            text = "教材名称",
            fontSize = 16.sp,
            color = Theme.textPlaceholder,
        )
    }
    // Always called, even while the placeholder shows, so the field stays present and editable.
    innerTextField()
}
