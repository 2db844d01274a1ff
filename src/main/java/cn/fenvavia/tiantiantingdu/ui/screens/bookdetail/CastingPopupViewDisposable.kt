/*
 * Releases CastingManager's multicast lock when the Compose effect that returned this result is
 * disposed.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.runtime.DisposableEffectResult

class CastingPopupViewDisposable : DisposableEffectResult {
    override fun dispose() {
        CastingManager.releaseMulticastLock()
    }
}
