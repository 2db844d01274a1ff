/*
 * Shows a coming-soon placeholder for the picture-book creation route.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.creator

import androidx.compose.runtime.Composable
import cn.fenvavia.tiantiantingdu.ui.components.ComingSoonView

/** 创作绘本：尚未开放（「我的上传」里也还没有稿件来源）。 */
@Composable
fun CreateBookScreen() {
    ComingSoonView("创建绘本")
}
