/*
 * Button label in the primary colour that shows in-progress text while isSubmittingProfileAppeal
 * is true; the RowScope receiver limits calls to row content.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

@Composable
private fun RowScope.SubmitButtonLabel(isSubmittingProfileAppeal: MutableState<Boolean>) {
    Text(
        if (isSubmittingProfileAppeal.value) "提交中" else "提交",
        color = Theme.primary,
    )
}
