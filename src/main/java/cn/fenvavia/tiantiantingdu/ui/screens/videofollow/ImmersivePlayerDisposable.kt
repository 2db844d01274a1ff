/*
 * Calls PlayerHub.exitImmersivePlayerPage when the owning Compose DisposableEffect is disposed, as
 * it leaves composition.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.DisposableEffectResult
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub

internal class ImmersivePlayerDisposable : DisposableEffectResult {
    override fun dispose() {
        PlayerHub.exitImmersivePlayerPage()
    }
}
