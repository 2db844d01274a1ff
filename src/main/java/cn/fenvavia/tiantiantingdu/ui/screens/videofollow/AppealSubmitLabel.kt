/*
 * Renders the appeal submit label, reading the submitting flag to choose between the busy and idle
 * text.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.ui.theme.Theme

@Composable
private fun RowScope.AppealSubmitLabel(
    isSubmittingAppeal: MutableState<Boolean>
) {
    // Reading the state here makes the label recompose when the flag changes.
    Text(
        text = if (isSubmittingAppeal.value) "提交中" else "提交",
        color = Theme.primary
    )
}
