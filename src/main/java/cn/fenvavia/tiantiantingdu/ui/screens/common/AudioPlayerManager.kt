/*
 * Plays one audio URL at a time through a single MediaPlayer kept in this object. play checks and
 * normalizes the URL, releases the previous player through stop, then prepares a new one
 * asynchronously. Setup and playback failures go to AudioErrorReporter.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.common

import android.media.AudioAttributes
import android.media.MediaPlayer
import cn.fenvavia.tiantiantingdu.core.audio.AudioErrorReporter
import cn.fenvavia.tiantiantingdu.core.audio.AudioUrlNormalizer

/** 支持播放、停止。 */
object AudioPlayerManager {
    /**
     * Holds only the latest player: play replaces it, and stop releases it and resets it to null.
     */
    private var player: MediaPlayer? = null

    fun play(urlString: String?) {
        if (urlString.isNullOrEmpty()) {
            AudioErrorReporter.onSourceUnavailable(
                "common.AudioPlayerManager",
                urlString,
            )
            return
        }
        val s = AudioUrlNormalizer.normalize(urlString)
        // A null result rejects the URL before stop runs, so any earlier player keeps playing.
        if (s == null) {
            AudioErrorReporter.onSourceUnavailable(
                "common.AudioPlayerManager",
                urlString,
            )
            return
        }
        stop()
        runCatching {
            val mp = MediaPlayer()
            // The player is stored before it is configured, so stop in getOrElse can still release
            // it if a later step throws.
            player = mp
            mp.setAudioAttributes(
                AudioAttributes
                    .Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            mp.setDataSource(s)
            mp.setOnPreparedListener { it.start() }
            mp.setOnCompletionListener { mp.stop() }
            mp.setOnErrorListener { _, what, extra ->
                AudioErrorReporter.onPlaybackFailed(
                    "common.AudioPlayerManager",
                    s,
                    "what=$what,extra=$extra",
                    "MediaPlayer 播放出错",
                )
                // Returning true marks the error as handled, so the completion listener is not
                // called afterwards.
                mp.reset()
                true
            }
            // This returns at once, and the prepared listener starts playback later.
            mp.prepareAsync()
        }.getOrElse { e ->
            AudioErrorReporter.onPlaybackFailed(
                "common.AudioPlayerManager",
                s,
                e.javaClass.simpleName,
                e.message ?: "播放器初始化失败",
            )
            stop()
        }
    }

    fun stop() {
        runCatching { player?.release() }
        player = null
    }
}
