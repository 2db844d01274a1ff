/*
 * Renders a delete-confirm button label that switches to an in-progress text while the shared
 * isDeleting flag is true, always in the danger colour.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.ui.theme.Theme

class DeleteButtonText(
    private val isDeleting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = if (isDeleting.value) "删除中" else "确定",
            color = Theme.danger
        )
    }
}
