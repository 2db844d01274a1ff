/*
 * Builds the bottom keyboard row: shift toggle, letters z to m, delete key; each letter key gets
 * the shared shift flag.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * 第三行QWERTY键盘
 */
@Composable
private fun RowScope.QwertyBottomRow(
    keyWidth: Dp, gap: Dp, whitelist: Set<Char>,
    onInput: (String) -> Unit, isShift: MutableState<Boolean>, onDelete: () -> Unit
) {
    // Width is 1.5 keys plus half a gap, e.g. 30dp and 4dp give 47dp; tapping flips the shared
    // flag.
    KbSpecial("⇧", Modifier.width(keyWidth * 1.5f + gap / 2), highlighted = isShift.value) { isShift.value = !isShift.value }
    "zxcvbnm".forEach { c ->
        KbKey(c.toString(), Modifier.width(keyWidth), c.enabled(whitelist, isShift.value),
            false, onInput, isShift.value)
    }
    // Same width as shift.
    KbSpecial("⌫", Modifier.width(keyWidth * 1.5f + gap / 2), onClick = { onDelete() })
}
