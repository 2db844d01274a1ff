package cn.fenvavia.tiantiantingdu.core.audio

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp

/**
 * Plays one URL (or local file path) at a time through Media3 ExoPlayer, for the read screens'
 * sample audio and recordings. Called on the main thread.
 */
object SimpleAudioPlayer {

    private var player: ExoPlayer? = null

    /**
     * Starts [url], replacing whatever was playing. [onComplete] runs when the clip ends or fails,
     * never after [stop] or a later play().
     */
    fun play(url: String, onComplete: () -> Unit = {}) {
        stop()
        val p = ExoPlayer.Builder(TianTianTingDuApp.instance).build()
        player = p
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) finish(p, onComplete)
            }

            override fun onPlayerError(error: PlaybackException) {
                finish(p, onComplete)
            }
        })
        p.setMediaItem(MediaItem.fromUri(url))
        p.prepare()
        p.playWhenReady = true
    }

    fun stop() {
        // release() drops the listener with the player, so a stopped clip never reports completion.
        player?.release()
        player = null
    }

    private fun finish(p: ExoPlayer, onComplete: () -> Unit) {
        if (player !== p) return
        stop()
        onComplete()
    }
}
