/*
 * Decorates the activation code or order number input. While the bound text is empty it shows a
 * hint before the inner field content, and it always renders that inner content.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.ui.theme.Theme

@Composable
internal fun redemptionPlaceholderContent(
    value: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    if (value.value.isEmpty()) {
        Text(
            text = "粘贴或输入激活码 / 订单号",
            color = Theme.textPlaceholder,
            fontSize = 15.sp,
        )
    }
    inner()
}
