/*
 * A dispose result that does nothing, for effects with nothing to undo.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.course

import androidx.compose.runtime.DisposableEffectResult

internal class CourseFullScreenDisposeNoOp : DisposableEffectResult {

    override fun dispose() = Unit
}
