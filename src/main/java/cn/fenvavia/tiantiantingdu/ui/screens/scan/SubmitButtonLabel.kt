/*
 * Sets the submit button's label text, which switches to the in-progress wording while the
 * appeal-submitting flag is true and is drawn in the theme's primary color.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.ui.theme.Theme

@Composable
private fun RowScope.SubmitButtonLabel(
    isSubmittingAppeal: MutableState<Boolean>,
) {
    Text(
        text = if (isSubmittingAppeal.value) "提交中" else "提交",
        color = Theme.primary,
    )
}
