/*
 * Wraps a DictationWriteViewModel as a DisposableEffectResult so Compose disposal runs the view
 * model's teardown.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.runtime.DisposableEffectResult

/**
 * 默写页 DisposableEffect 的 onDispose 句柄。
 */
class DictationWriteTeardown(private val vm: DictationWriteViewModel) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        vm.teardown()
    }
}
