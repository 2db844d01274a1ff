/*
 * Runs on effect disposal, checking every AppState tab's Router stack to decide whether view-model
 * state is kept.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studyrecord

import androidx.compose.runtime.DisposableEffectResult
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.Router

/**
 * 若学习记录页已不在任何 Tab 的 Router 栈中，离开时重置 ViewModel。
 */
class StudyRecordDisposable(
    private val vm: StudyRecordViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Stops at the first StudyRecord entry found; one match in any tab skips the reset.
        val stillInBackStack = AppState.Tab.entries.any { tab ->
            Router.stackFor(tab).any { it is AppDestination.StudyRecord }
        }
        if (!stillInBackStack) {
            vm.resetForPageExit()
        }
    }
}
