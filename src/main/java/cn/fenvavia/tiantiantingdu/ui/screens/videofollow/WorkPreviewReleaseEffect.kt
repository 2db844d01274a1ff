/*
 * Releases the player when the effect is disposed; if the player is null, dispose does nothing.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class WorkPreviewReleaseEffect(
    private val exoPlayer: ExoPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer?.release()
    }
}
