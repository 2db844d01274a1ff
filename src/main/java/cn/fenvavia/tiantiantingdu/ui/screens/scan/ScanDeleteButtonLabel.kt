/*
 * Draws the label of the delete-confirm button in the theme's danger color.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/** 确定按钮 — 删除中显示"删除中"。 */
@Composable
fun RowScope.ScanDeleteButtonLabel(isDeleting: MutableState<Boolean>) {
    // Reads isDeleting on each recomposition, so the text follows the delete effect's flag.
    Text(if (isDeleting.value) "删除中" else "确定", color = Theme.danger)
}
