/*
 * A Compose disposable-effect result that calls PlayerHub.exitImmersivePlayerPage when the effect
 * is disposed, such as on leaving composition.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.pronunciation

import androidx.compose.runtime.DisposableEffectResult
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub

class ImmersivePlayerDisposable : DisposableEffectResult {
    override fun dispose() {
        PlayerHub.exitImmersivePlayerPage()
    }
}
