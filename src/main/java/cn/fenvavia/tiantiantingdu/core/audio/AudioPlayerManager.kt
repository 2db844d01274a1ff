package cn.fenvavia.tiantiantingdu.core.audio

import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp

/**
 * Global audio player backed by Media3 ExoPlayer.
 */
object AudioPlayerManager {

    /** 上报来源标识，便于在错误日志面板里定位调用点。*/
    private const val SOURCE = "core.audio.AudioPlayerManager"

    @Volatile
    private var player: ExoPlayer? = null

    @Volatile
    private var endListener: Player.Listener? = null

    /** Main-thread dispatcher; all player access is posted here. */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Start playback for the given url.
     * onEnded: called when playback completes or fails.
     *
     *   - 先调 [AudioUrlNormalizer.normalize] 归一化 URL；
     *   - 没有可播放地址或异步 onPlayerError 时，通过 [AudioErrorReporter] 上报后再调用 onEnded。
     */
    fun play(url: String?, rate: Float = 1.0f, onEnded: (() -> Unit)? = null) {
        // Early exits call onEnded synchronously on the caller's thread; every other onEnded call
        // runs on the main thread.
        if (url.isNullOrEmpty()) {
            AudioErrorReporter.onSourceUnavailable(SOURCE, url)
            onEnded?.invoke()
            return
        }
        val safeUrl = AudioUrlNormalizer.normalize(url)
        if (safeUrl == null) {
            AudioErrorReporter.onSourceUnavailable(SOURCE, url)
            onEnded?.invoke()
            return
        }
        // Posting keeps play, pause and stop in call order, so a pause issued right after play
        // applies to the new player.
        mainHandler.post {
            // Tearing down the previous player first keeps one instance alive and stops its
            // onEnded from firing for a replaced track.
            stopInternal()
            val p = ExoPlayer.Builder(TianTianTingDuApp.instance)
                .build()
            player = p
            val listener = object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) {
                        onEnded?.invoke()
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    // notifyUser=false：只记录日志，不弹 Toast。
                    AudioErrorReporter.onPlaybackFailed(
                        source = SOURCE,
                        url = safeUrl,
                        code = error.errorCodeName,
                        message = error.message ?: error.javaClass.simpleName,
                        notifyUser = false
                    )
                    // An error leaves the player idle rather than ended, so onEnded runs once for
                    // the failure.
                    onEnded?.invoke()
                }
            }
            endListener = listener
            p.addListener(listener)
            p.setMediaItem(MediaItem.fromUri(safeUrl))
            p.setPlaybackParameters(PlaybackParameters(rate))
            p.prepare()
            p.playWhenReady = true
        }
    }

    fun pause() {
        mainHandler.post {
            player?.pause()
        }
    }

    fun stop() {
        mainHandler.post { stopInternal() }
    }

    /** Stops and releases the player; the same as [stop], which always releases it. */
    fun stopAndRelease() = stop()

    /** Changes the speed of the current playback; later plays take their own rate. */
    fun setRate(rate: Float) {
        mainHandler.post {
            player?.setPlaybackParameters(PlaybackParameters(rate))
        }
    }

    /** Read on the main thread, where the player lives; 0 / false with no player. */
    fun isPlaying(): Boolean = player?.isPlaying ?: false

    fun positionMs(): Long = player?.currentPosition ?: 0L

    /** Unknown duration (C.TIME_UNSET) reads as 0. */
    fun durationMs(): Long = player?.duration?.takeIf { it > 0 } ?: 0L

    private fun stopInternal() {
        // The listener is removed before stop() so a stopped or replaced playback never reaches
        // its onEnded.
        player?.let { p ->
            endListener?.let { p.removeListener(it) }
            // stop() first, then release()
            p.stop()
            p.release()
        }
        player = null
        endListener = null
    }
}
