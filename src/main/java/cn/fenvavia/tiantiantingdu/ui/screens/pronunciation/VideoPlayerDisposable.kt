/*
 * Wraps an ExoPlayer as a disposable-effect result, so disposing the effect releases the player.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.pronunciation

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class VideoPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() = player.release()
}
