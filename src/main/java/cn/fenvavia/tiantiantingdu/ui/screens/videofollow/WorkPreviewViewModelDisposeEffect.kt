/*
 * On dispose, it first disposes the preview view model and then leaves the immersive player page
 * through PlayerHub.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.DisposableEffectResult

import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub

private class WorkPreviewViewModelDisposeEffect(
    private val vm: WorkPreviewViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.dispose()
        PlayerHub.exitImmersivePlayerPage()
    }
}
