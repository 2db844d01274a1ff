/*
 * Renders the publish button's label in the theme primary colour, following the shared publishing
 * flag.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

@Composable
internal fun RowScope.PublishButtonLabel(isPublishing: MutableState<Boolean>) {
    // Reading isPublishing.value makes the label recompose when the flag changes, such as when
    // publishFollowWork clears it.
    Text(
        text = if (isPublishing.value) "发布中" else "发布",
        color = Theme.primary
    )
}
