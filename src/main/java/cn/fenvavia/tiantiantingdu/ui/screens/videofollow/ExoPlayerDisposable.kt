/*
 * Releases an optional ExoPlayer when its Compose DisposableEffect is disposed; a null player is
 * skipped.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ExoPlayerDisposable(private val exoPlayer: ExoPlayer?) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer?.release()
    }
}
