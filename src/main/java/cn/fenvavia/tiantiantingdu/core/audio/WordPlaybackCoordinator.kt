/*
 * Tracks which cell key is currently sounding and publishes it as a StateFlow so the UI can flash
 * that cell, while AudioPlayerManager does the actual playback. A flash ends either through the
 * player's completion callback or through a 7-second main-thread fallback. Either path clears the
 * key only if it is still the active one, so a late callback from an older play cannot wipe a
 * newer flash. For sequenced playback, beginSequence hands out a token; playAwait and wait then
 * report whether that token is still current. beginSequence and cancelAll bump the token and
 * resume any pending wait so that the old sequence winds down.
 */
package cn.fenvavia.tiantiantingdu.core.audio

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 统一的单词播放链路。
 *
 * 这里集中维护"当前正在播放的 key"，UI 端订阅后据此给 cell 加闪烁动画。
 */
object WordPlaybackCoordinator {

    /**
     * Bound to the main looper, so the fallback runnable always runs on the UI thread whichever
     * thread called play.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 当前播放项标记 */
    private val _activeKey = MutableStateFlow("")
    /**
     * An empty string means nothing is flashing.
     */
    val activeKey: StateFlow<String> = _activeKey.asStateFlow()

    /** 播放会话计数，每次新播放或取消时自增 */
    private val sessionId = AtomicInteger(0)

    /** 顺序播放 token：beginSequence / cancelAll 时自增，用于"打断上一轮后续播放"。 */
    private val sequenceToken = java.util.concurrent.atomic.AtomicInteger(0)

    /** 等待式播放挂起态（顺序版）——由播放完成回调或兜底超时恢复。 */
    @Volatile private var activeContinuation: CancellableContinuation<Unit>? = null

    private const val FADE_OUT_DELAY_MS = 7000L

    @Volatile private var fadeOutRunnable: Runnable? = null

    /**
     * 播放 mp3 并标记活跃 key。
     * @param key 闪烁标记（例如 cell 的唯一标识）。
     * @param url mp3 全 URL，为空时直接返回。
     */
    fun playWithFlash(key: String, url: String?, rate: Float = 1f) {
        if (url.isNullOrEmpty()) return
        // Removes the previous fallback first: if the same key is replayed, a timer left over from
        // the earlier play would otherwise end the new flash early.
        cancelFadeOut()
        sessionId.incrementAndGet()
        _activeKey.value = key
        AudioPlayerManager.play(url, rate = rate) {
            clearActiveIf(key)
        }
        // 兜底：超过 7 秒后无论回调是否成功，都取消闪烁
        fadeOutRunnable = Runnable { clearActiveIf(key) }
        // Only one fallback is tracked at a time, because each new play cancels the previous one
        // before posting its own.
        mainHandler.postDelayed(fadeOutRunnable!!, FADE_OUT_DELAY_MS)
    }

    /** 只播放、无闪烁。 */
    fun play(url: String?, rate: Float = 1f) {
        if (url.isNullOrEmpty()) return
        AudioPlayerManager.play(url, rate = rate)
    }

    /**
     * 直接播放 IPA 发音（音标文件名或完整 URL）。
     */
    fun playIpaWithFlash(key: String, symbolFile: String?) {
        val url = ipaUrl(symbolFile)
        if (url.isNullOrEmpty()) return
        playWithFlash(key, url)
    }

    fun playIpa(symbolFile: String?) {
        val url = ipaUrl(symbolFile)
        if (url.isNullOrEmpty()) return
        AudioPlayerManager.play(url, rate = 1f)
    }

    fun ipaUrl(symbolFile: String?): String? {
        if (symbolFile.isNullOrEmpty()) return null
        // Full http/https URLs pass through unchanged; any other value is treated as a file name
        // and placed into the fixed mp3 URL pattern below.
        if (symbolFile.startsWith("http://") || symbolFile.startsWith("https://")) return symbolFile
        return "https://audio.example/static/man/$symbolFile.mp3"
    }

    /** 真正停止当前播放并清空闪烁状态。 */
    fun cancelAll() {
        cancelFadeOut()
        sessionId.incrementAndGet()
        // 同时让顺序播放的 token 失效，并恢复挂起中的等待。
        sequenceToken.incrementAndGet()
        // Wakes a suspended playAwait, which then sees the bumped token and returns false.
        resumeContinuation()
        _activeKey.value = ""
        AudioPlayerManager.stop()
    }

    /**
     * 等待式播放：用 suspendCancellableCoroutine 等播放完成回调，
     * 让外层协程精确控制下一步的时机。
     * @return true = 播完后 token 仍有效；false = 已被新顺序/取消打断。
     */
    suspend fun playAwait(
        key: String,
        url: String?,
        rate: Float = 1f,
        token: Int,
    ): Boolean {
        // A stale token never starts audio or touches the flash state.
        if (token != sequenceToken.get()) return false
        if (url.isNullOrEmpty()) {
            // 空 URL 直接返回 true；如果 token 已失效则 false。
            return token == sequenceToken.get()
        }
        cancelFadeOut()
        sessionId.incrementAndGet()
        _activeKey.value = key
        // Suspends until the completion callback or the fallback fires, whichever comes first;
        // beginSequence or cancelAll can also end it early through resumeContinuation.
        suspendCancellableCoroutine<Unit> { cont ->
            activeContinuation = cont
            AudioPlayerManager.play(url, rate = rate) {
                clearActiveIf(key)
                resumeContinuation()
            }
            // 7s 兜底：播放回调丢失时 fade-out，让顺序不被卡死。
            fadeOutRunnable = Runnable {
                clearActiveIf(key)
                resumeContinuation()
            }
            mainHandler.postDelayed(fadeOutRunnable!!, FADE_OUT_DELAY_MS)
        }
        // Rechecked after waking, because the suspension may have been ended by an interruption
        // rather than by playback finishing.
        return token == sequenceToken.get()
    }

    /** IPA 专用：等 MP3 播放完；URL 为空时立即返回。 */
    suspend fun playIpaAwait(key: String, symbolFile: String?, token: Int): Boolean {
        val url = ipaUrl(symbolFile)
        return playAwait(key, url, rate = 1f, token = token)
    }

    /** 启动一次新顺序前，调用此方法拿到 token；顺序执行中检查用 [isSequenceActive]。 */
    fun beginSequence(): Int {
        // Any token issued before this one now fails every check.
        val t = sequenceToken.incrementAndGet()
        // 旧顺序如果还在等播放回调，先恢复让它退出。
        resumeContinuation()
        return t
    }

    fun isSequenceActive(token: Int): Boolean = token == sequenceToken.get()

    /** 顺序用的等待：被新顺序打断时返回 false。 */
    suspend fun wait(ms: Long, token: Int): Boolean {
        if (token != sequenceToken.get()) return false
        delay(ms)
        // Rechecked after the delay, so a sequence restarted during the sleep returns false.
        return token == sequenceToken.get()
    }

    private fun resumeContinuation() {
        val cont = activeContinuation ?: return
        // The field is cleared before resuming, so whichever of callback, fallback or interruption
        // runs second finds null and does nothing.
        activeContinuation = null
        // Skips continuations whose coroutine has already been cancelled or resumed.
        if (cont.isActive) cont.resume(Unit)
    }

    fun isFlashing(key: String): Boolean = _activeKey.value == key

    private fun clearActiveIf(key: String) {
        // Only the key that is still active is cleared, which keeps a newer flash intact.
        if (_activeKey.value == key) {
            _activeKey.value = ""
            cancelFadeOut()
        }
    }

    private fun cancelFadeOut() {
        fadeOutRunnable?.let { mainHandler.removeCallbacks(it) }
        fadeOutRunnable = null
    }
}
