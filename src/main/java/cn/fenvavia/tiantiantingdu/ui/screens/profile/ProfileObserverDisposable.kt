/*
 * Compose disposal result that unregisters a lifecycle observer: dispose removes the given
 * observer from the owner's lifecycle when the effect is disposed.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ProfileObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
