/*
 * Logs audio playback failures to FeedbackLogger and can show one error toast, with each channel
 * throttled on its own. Breadcrumbs and stall logs are rate-limited per "source|code" key through
 * shouldPass, which keeps pass times in concurrent maps. Toasts share one global gap plus a cap on
 * consecutive toasts, kept in shouldToast under a lock. onSourceUnavailable goes through
 * onPlaybackFailed with a fixed code and no toast by default.
 */
package cn.fenvavia.tiantiantingdu.core.audio

import cn.fenvavia.tiantiantingdu.core.feedback.FeedbackLogger
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import java.util.concurrent.ConcurrentHashMap

/**
 * 全 App 统一的音频播放异常上报 / 用户提示。
 *
 * 1. **可观测性**：播放失败会留下 FeedbackLogger 面包屑 + 错误日志。
 * 2. **消息风暴抑制**：按 (source|code) 键节流，避免同一类失败被重复上报。
 * 3. **Toast 频率**：连续失败时最多弹 [MAX_CONSECUTIVE_TOASTS] 次 Toast，避免刷屏盖住主内容。
 */
object AudioErrorReporter {

    private const val DEFAULT_MESSAGE = "播放失败"

    /** 同一 source+错误码 在此窗口内只允许上报一次。*/
    private const val REPORT_THROTTLE_MS = 60_000L

    /** 两次 Toast 之间的最小间隔。*/
    private const val TOAST_THROTTLE_MS = 2_000L

    /** 面包屑节流窗口，避免环形缓冲被同类事件打满。*/
    private const val BREADCRUMB_THROTTLE_MS = 1_000L

    /** 连续失败计数衰减到这个空闲窗口后清零。*/
    private const val CONSECUTIVE_RESET_MS = 30_000L

    /** 连续 N 次失败之后直接不再弹 Toast，避免长时间刷屏。*/
    private const val MAX_CONSECUTIVE_TOASTS = 3

    /**
     * Maps each "source|code" key to its last accepted time; entries are never removed, so there
     * is one per distinct key.
     */
    private val lastReportAt = ConcurrentHashMap<String, Long>()
    private val lastBreadcrumbAt = ConcurrentHashMap<String, Long>()

    @Volatile private var lastToastAt: Long = 0
    @Volatile private var consecutiveToasts: Int = 0
    @Volatile private var lastFailureAt: Long = 0

    /**
     * 上报一次播放失败。
     *
     * @param source 调用点（用于排查定位）
     * @param url 送去播放的 URL；为 null 时日志里记为 `""`
     * @param code 错误码（如 PlaybackException.errorCodeName 或自定义的 `no_source`）
     * @param message 错误描述
     * @param notifyUser true=Toast 一条友好提示；false=只走日志。
     */
    fun onPlaybackFailed(
        source: String,
        url: String?,
        code: String,
        message: String,
        notifyUser: Boolean = true
    ) {
        val safeUrl = (url ?: "").take(300)   // 只保留 URL 前 300 字符，避免面包屑塞爆缓冲
        val now = System.currentTimeMillis()
        val key = "$source|$code"

        // Same key failing at 0, 500 and 1500 ms gives breadcrumbs at 0 and 1500 but a stall log
        // only at 0, since the report window is 60 s.
        if (shouldPass(lastBreadcrumbAt, key, now, BREADCRUMB_THROTTLE_MS)) {
            // runCatching swallows logger or toast exceptions, so callers never see them.
            runCatching {
                FeedbackLogger.addBreadcrumb(
                    "audio",
                    "[$source] $code $message url=$safeUrl"
                )
            }
        }
        if (shouldPass(lastReportAt, key, now, REPORT_THROTTLE_MS)) {
            runCatching {
                FeedbackLogger.logPlaybackStall(
                    "audio_error: $message",
                    mapOf(
                        "kind" to "audio_error",
                        "source" to source,
                        "code" to code,
                        "url" to safeUrl
                    )
                )
            }
        }
        if (notifyUser && shouldToast(now)) {
            runCatching { ToastManager.error(DEFAULT_MESSAGE) }
        }
    }

    /** 没有可播放的音频地址时上报，默认不弹 Toast。*/
    fun onSourceUnavailable(source: String, url: String?, notifyUser: Boolean = false) {
        onPlaybackFailed(
            source = source,
            url = url,
            code = "no_source",
            message = "没有可播放的音频地址",
            notifyUser = notifyUser
        )
    }

    private fun shouldToast(now: Long): Boolean {
        synchronized(this) {
            // Failures at 0, 3000 and 6000 ms each toast, 9000 does not (cap 3), and 40000 resets
            // after a gap over 30 s. lastFailureAt moves even on suppressed calls, so failures
            // less than 30 s apart keep the cap.
            if (now - lastFailureAt > CONSECUTIVE_RESET_MS) consecutiveToasts = 0
            lastFailureAt = now
            if (now - lastToastAt < TOAST_THROTTLE_MS) return false
            if (consecutiveToasts >= MAX_CONSECUTIVE_TOASTS) return false
            lastToastAt = now
            consecutiveToasts += 1
            return true
        }
    }

    private fun shouldPass(
        table: ConcurrentHashMap<String, Long>,
        key: String,
        now: Long,
        windowMs: Long
    ): Boolean {
        var passed = false
        // compute runs atomically per key, so concurrent callers with one key see a single pass; a
        // gap of exactly windowMs passes.
        table.compute(key) { _, prev ->
            if (prev == null || now - prev >= windowMs) {
                passed = true
                now
            } else {
                prev
            }
        }
        return passed
    }
}
