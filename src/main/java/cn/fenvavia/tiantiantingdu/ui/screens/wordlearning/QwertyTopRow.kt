package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * 第一行QWERTY键盘
 */
@Composable
private fun RowScope.QwertyTopRow(keyWidth: Dp, whitelist: Set<Char>, onInput: (String) -> Unit, isShift: MutableState<Boolean>) {
    "qwertyuiop".forEach { c ->
        KbKey(c.toString(), Modifier.width(keyWidth), c.enabled(whitelist, isShift.value),
            false, onInput, isShift.value)
    }
}
