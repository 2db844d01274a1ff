/*
 * The row reads the sleep timer state's label, so it recomposes when that state changes; its click
 * only sets the shared picker to Sleep.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// 定时关闭一行:显示当前定时标签,点击打开定时选择器
@Composable
internal fun SleepTimerRow(
    sleepTimer: State<ReadingSettingsStore.SleepTimer>,
    picker: MutableState<PickerKind>
) {
    ValueRow("定时关闭", sleepTimer.value.label, { picker.value = PickerKind.Sleep })
}
