/*
 * Detaches the play/pause listener from the player on dispose; unlike the screen's main dispose
 * effect, it does not release the player.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class VideoFollowListenerDisposeEffect(
    private val exoPlayer: ExoPlayer,
    private val playPauseListener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(playPauseListener)
    }
}
