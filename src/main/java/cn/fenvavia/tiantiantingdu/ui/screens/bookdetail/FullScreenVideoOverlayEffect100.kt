/*
 * Provides a disposable-effect result whose dispose step does nothing.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.runtime.DisposableEffectResult

class FullScreenVideoOverlayEffect100 : DisposableEffectResult {
    override fun dispose() { }
}
