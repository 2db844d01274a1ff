/*
 * Plays one audio URL at a time through a single MediaPlayer, with an optional fallback URL. A
 * missing or unusable main URL, an init exception or a playback error each hand the fallback to
 * play again, with no further fallback.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.media.MediaPlayer
import cn.fenvavia.tiantiantingdu.core.audio.AudioErrorReporter
import cn.fenvavia.tiantiantingdu.core.audio.AudioUrlNormalizer

/**
 * 轻量级音频播放管理器
 */
object AudioPlayerManager {

    /**
     * Holds at most one live player; stop releases it and clears the reference.
     */
    private var player: MediaPlayer? = null

    /**
     * 播放音频
     * @param urlString 主源（可能为相对路径）
     * @param fallbackUrl 备选源（可能为空或相对路径）
     */
    fun play(urlString: String?, fallbackUrl: String? = null) {
        // A null or empty main source skips straight to the fallback without touching the current
        // player.
        val rawMain = urlString?.takeIf { it.isNotEmpty() }
        if (rawMain == null) {
            AudioErrorReporter.onSourceUnavailable(
                source = "bookdetail.AudioPlayerManager",
                url = urlString,
            )
            playFallback(fallbackUrl = fallbackUrl, failedUrl = urlString)
            return
        }

        val main = AudioUrlNormalizer.normalize(rawMain)
        if (main == null) {
            AudioErrorReporter.onSourceUnavailable(
                source = "bookdetail.AudioPlayerManager",
                url = rawMain,
            )
            playFallback(fallbackUrl = fallbackUrl, failedUrl = rawMain)
            return
        }

        // Releases any earlier player before a new one is created.
        stop()

        // When a fallback will be tried, errors are reported without notifying the user.
        val hasFallback = !fallbackUrl.isNullOrEmpty() && fallbackUrl != urlString

        val mp = MediaPlayer().apply {
            player = this
        }
        runCatching {
            mp.setDataSource(main)
            mp.setOnPreparedListener { it.start() }
            mp.setOnCompletionListener { it.stop() }
            mp.setOnErrorListener { _, what, extra ->
                AudioErrorReporter.onPlaybackFailed(
                    source = "bookdetail.AudioPlayerManager",
                    url = main,
                    code = "what=$what,extra=$extra",
                    message = "MediaPlayer 播放出错",
                    notifyUser = !hasFallback,
                )
                mp.reset()
                // 尝试使用 fallbackUrl 播放
                playFallback(fallbackUrl, main)
                // Returning true marks the error handled, so MediaPlayer does not then call the
                // completion listener.
                true
            }
            mp.prepareAsync()
        }.onFailure {
            AudioErrorReporter.onPlaybackFailed(
                source = "bookdetail.AudioPlayerManager",
                url = main,
                code = it::class.java.simpleName,
                message = it.message ?: "播放器初始化失败",
                notifyUser = !hasFallback,
            )
            stop()
            playFallback(fallbackUrl = fallbackUrl, failedUrl = main)
        }
    }

    /** 停止并释放播放器资源 */
    fun stop() {
        runCatching { player?.release() }
        player = null
    }

    /** 播放备选音频（若提供且与已失败的主源不同） */
    private fun playFallback(fallbackUrl: String?, failedUrl: String?) {
        // The retry passes a null fallback, so at most one fallback attempt follows each primary
        // URL.
        val candidate = fallbackUrl?.takeIf { it.isNotEmpty() && it != failedUrl }
        if (candidate != null) {
            play(urlString = candidate, fallbackUrl = null)
        }
    }
}
