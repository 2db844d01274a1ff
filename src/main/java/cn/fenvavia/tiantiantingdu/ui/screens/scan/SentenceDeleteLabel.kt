/*
 * Renders the confirm label in the danger color, reading isDeletingSentence during composition so
 * the text recomposes when deletion starts or ends.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/** 绘制确认删除按钮的文案，删除进行中时显示进度提示。 */
@Composable
fun RowScope.SentenceDeleteLabel(
    isDeletingSentence: MutableState<Boolean>,
) {
    Text(
        text = if (isDeletingSentence.value) "删除中" else "确定",
        color = Theme.danger,
    )
}
