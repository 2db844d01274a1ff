/*
 * Shows the delete button's label in the danger colour, switching to an in-progress label while
 * the caller's deleting flag is true.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.ui.theme.Theme

@Composable
    internal fun RowScope.DeleteButtonLabel(isDeleting: MutableState<Boolean>) {
        Text(
            text = if (isDeleting.value) "删除中" else "删除",
            color = Theme.danger,
        )
    }
