/*
 * Plays one article chapter with timed sentences through the process-wide PlayerHub.player, which
 * this class borrows but never releases. loadArticle fetches the chapter, turns its lyric lines
 * into timed sentences, picks a video or audio URL and hands it to setupPlayer, which attaches a
 * listener and a 50 ms tick loop. The tick loop copies the player position into currentTime and
 * currentIndex, and applies repeat (loop one sentence) and point-read (pause at sentence end). A
 * seek gate pauses those writes while a drag or jump settles. When playback or the cast target
 * ends, advanceToNextChapter loads the next chapter, one load at a time, and uses
 * CastingContinuationState tokens to decide between recasting and returning to local playback.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import cn.fenvavia.tiantiantingdu.core.feedback.FeedbackLogger
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Each piece of screen state is a private MutableStateFlow exposed read-only; all writes to these
 * flows happen inside this class.
 */
class ArticleReadingViewModel : ViewModel() {

    private val _bookDetail = MutableStateFlow<ArticleBookDetail?>(null)
    val bookDetail: StateFlow<ArticleBookDetail?> = _bookDetail.asStateFlow()

    private val _lyricList = MutableStateFlow<List<LyricItem>>(emptyList())
    val lyricList: StateFlow<List<LyricItem>> = _lyricList.asStateFlow()

    /**
     * Index of the current sentence in lyricList, or -1 when no sentence has started yet, for
     * example before the first timestamp or with an empty list.
     */
    private val _currentIndex = MutableStateFlow(-1)
    val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()

    private val _currentTime = MutableStateFlow(0.0)
    val currentTime: StateFlow<Double> = _currentTime.asStateFlow()

    /**
     * Duration in seconds; stays 0.0 until the player or the STATE_READY callback reports a
     * positive length.
     */
    private val _duration = MutableStateFlow(0.0)
    val duration: StateFlow<Double> = _duration.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _playbackMode = MutableStateFlow(PlaybackMode.None)
    val playbackMode: StateFlow<PlaybackMode> = _playbackMode.asStateFlow()

    /** 连播切到的下一章 guid，消费后由 consumeRequestNext 清空。 */
    private val _requestNextChapterGuid = MutableStateFlow<String?>(null)
    val requestNextChapterGuid: StateFlow<String?> = _requestNextChapterGuid.asStateFlow()

    /**
     * The screen calls this after it has acted on a chapter change, so the same guid is not
     * handled twice.
     */
    fun consumeRequestNext() { _requestNextChapterGuid.value = null }

    /** 视频版 sub / no_sub 切换模式。 */
    private val _subtitleMode = MutableStateFlow(VideoSubtitleMode.NoSub)
    val subtitleMode: StateFlow<VideoSubtitleMode> = _subtitleMode.asStateFlow()

    enum class PlaybackMode { Video, Audio, None }

    // 单一播放引擎：直接用进程内共享的 PlayerHub.player，不自持 ExoPlayer。
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Read again on each access, so every call goes to whatever player PlayerHub holds at that
     * moment.
     */
    private val player: ExoPlayer get() = PlayerHub.player

    private var tickJob: Job? = null
    /**
     * Kept so attachListener and teardownPlaybackObservers can remove exactly the listener this
     * view model added.
     */
    private var playerListener: Player.Listener? = null

    // seek 生命周期门：用户拖动/跳转期间忽略播放器陈旧位置的回写，
    // 等 seek 造成的 POSITION_DISCONTINUITY 或 600ms 兜底超时后放行，避免进度条瞬间弹回。
    private var isUserSeeking = false
    private var seekSafetyJob: Job? = null
    private var syncIndexAfterSeek = false
    /**
     * Closes the gate and (re)starts a 600 ms fallback timer, so a seek that produces no
     * discontinuity still reopens the gate; a second call restarts the timer.
     */
    private fun beginSeek(syncAfter: Boolean = false) {
        isUserSeeking = true
        syncIndexAfterSeek = syncAfter
        seekSafetyJob?.cancel()
        seekSafetyJob = scope.launch {
            delay(600)
            endSeek()
        }
    }
    /**
     * Can be reached from both the discontinuity callback and the timer; after the first call
     * isUserSeeking is false and later calls only cancel the timer.
     */
    private fun endSeek() {
        seekSafetyJob?.cancel(); seekSafetyJob = null
        if (!isUserSeeking) return
        isUserSeeking = false
        if (syncIndexAfterSeek) {
            syncIndexAfterSeek = false
            syncCurrentIndex(_currentTime.value)
        }
    }

    // ── Repeat & Point-Read ──
    /** Repeat mode：循环跟读当前句。 */
    private val _repeatMode = MutableStateFlow(false)
    val repeatMode: StateFlow<Boolean> = _repeatMode.asStateFlow()
    /** Point-read mode：点读，播完句末后自动暂停。 */
    private val _pointReadMode = MutableStateFlow(false)
    val pointReadMode: StateFlow<Boolean> = _pointReadMode.asStateFlow()
    /** 有效时长（秒）：投屏中优先用投屏端时长，
     *  否则用已记录的时长，再退到本地 ExoPlayer 的时长。 */
    fun getEffectiveDurationSec(): Int {
        if (CastingManager.isCasting.value) {
            val r = CastingManager.remoteDurationSec.value.toInt()
            if (r > 0) return r
        }
        val d = _duration.value.toInt()
        if (d > 0) return d
        // player.duration is in ms and is negative (C.TIME_UNSET) while unknown, so that case returns 0.
        return try { (player.duration.coerceAtLeast(0L) / 1000).toInt().takeIf { it > 0 } ?: 0 } catch (_: Throwable) { 0 }
    }

    /**
     * Loops of the current sentence already done in repeat mode; compared against repeatTimes in
     * tick.
     */
    private var repeatCount = 0
    private var lastRepeatIndex = -1   // 换新句时重置 repeatCount，防跨句共享计数
    private var repeatReleasedIdx = -1  // 已释放的句索引，防循环内重复触发
    private val castingContinuationState = CastingContinuationState()
    private val manualSwitchState = ManualCastingSwitchState()

    /** 章节加载协程：同一时刻只允许一次连播，防重入。 */
    private var chapterAdvanceJob: Job? = null

    /**
     * A true result from recordRemoteEnded means the manual switch state has taken the remote end
     * event, so no continuation decision is made.
     */
    fun requestNextFromCasting(nextGuid: String) {
        if (manualSwitchState.recordRemoteEnded(CastingManager.remoteTimeSec.value.toInt())) {
            return
        }
        when (val decision = castingContinuationState.onRemoteEnded(nextGuid)) {
            is CastingContinuationState.Decision.Load -> {
                reportFinishedProgress()
                advanceToNextChapter(decision.chapterGuid, false, decision.token)
            }
            CastingContinuationState.Decision.Finish -> {
                reportFinishedProgress()
                finishCastingSequence()
            }
            CastingContinuationState.Decision.RestoreLocal -> Unit
            CastingContinuationState.Decision.Ignore -> Unit
        }
    }

    /**
     * Cancels any continuation and chapter load, then removes this page's listener and tick so the
     * old chapter's events cannot act during the switch; the token must be handed back to
     * endManualChapterSwitch.
     */
    fun beginManualChapterSwitch(): Long {
        val token = manualSwitchState.begin()
        castingContinuationState.cancel()
        chapterAdvanceJob?.cancel()
        chapterAdvanceJob = null
        teardownPlaybackObservers()
        return token
    }

    fun endManualChapterSwitch(token: Long, loadSucceeded: Boolean) {
        // A Stale token belongs to an older switch and is ignored; RestoreObservers reattaches
        // what beginManualChapterSwitch removed.
        when (val result = manualSwitchState.finish(token, loadSucceeded)) {
            is ManualCastingSwitchState.Result.RestoreLocal -> {
                restoreLocalPlayback(result.positionMs, message = null)
            }
            ManualCastingSwitchState.Result.RestoreObservers -> {
                attachListener()
                startTick()
                syncPlayingFromPlayer()
            }
            ManualCastingSwitchState.Result.KeepRemote,
            ManualCastingSwitchState.Result.Stale -> Unit
        }
    }

    /**
     * Returns the loaded detail, or null when the repository has none or any non-cancellation
     * error occurs; a null detail leaves all state untouched.
     */
    suspend fun loadArticle(articleGuid: String, autoPlay: Boolean = false): ArticleBookDetail? {
        // 加载失败只记日志并返回 null；协程取消照常上抛。
        try {
        val detail = BookDetailRepository.getBookParagraphes(articleGuid)
        if (detail != null) {
            // A missing timestamp becomes "00:00.00" and parses to 0.0; ids are positional, such
            // as "lyric-0".
            val lyrics = (detail.lyric_list ?: emptyList()).mapIndexed { index, item ->
                val zh = item.content?.zh ?: ""
                LyricItem(
                    id = "lyric-$index",
                    en = item.content?.fullEnText ?: "",
                    zh = zh,
                    timestamp = parseTimestamp(item.timestamp ?: "00:00.00"),
                    timestampStr = item.timestamp ?: "00:00",
                )
            }
            // May suspend on a network probe and show a toast when hard-sub mode falls back.
            val playUrl = resolveVideoUrlWithHardSubProbe(detail)
            // Progress is cleared before the new detail and lyrics are published, so the screen
            // never pairs the old position with new sentences.
            _currentTime.value = 0.0
            _duration.value = 0.0

            _bookDetail.value = detail
            _lyricList.value = lyrics

            // 按扩展名判断是否为视频，否则退到音频。
            if (playUrl != null && isVideoURL(playUrl)) {
                _playbackMode.value = PlaybackMode.Video
                setupPlayer(playUrl, autoPlay = autoPlay)
            } else if (!detail.audio_url.isNullOrEmpty()) {
                _playbackMode.value = PlaybackMode.Audio
                setupPlayer(detail.audio_url, autoPlay = autoPlay)
            } else {
                _playbackMode.value = PlaybackMode.None
                // 无可播放素材：拆掉本页监听与时钟，并清零时间。
                teardownPlaybackObservers()
                _currentTime.value = 0.0
                _duration.value = 0.0
            }
        }
        return detail
        } catch (e: Throwable) {
            // On the JVM, kotlinx coroutine cancellation uses this same exception class, so
            // cancellation still reaches the caller instead of being logged.
            if (e is CancellationException) throw e
            Log.e("ArticleReadingVM", "loadArticle failed guid=$articleGuid", e)
            return null
        }
    }

    /**
     * 硬字幕模式下解析有效视频 URL：有独立 video_url_sub 时直接用；
     * 否则探测 inferredSubUrl，存在则用之，不存在则退回无字幕版（或 effectiveVideoUrl）并 toast；
     * 无推断地址时直接退回无字幕版。
     * 非 HardSub 模式直接走 resolveVideoUrl。
     */
    private suspend fun resolveVideoUrlWithHardSubProbe(detail: ArticleBookDetail?): String? {
        detail ?: return null
        val mode = _subtitleMode.value
        // In any mode other than HardSub, no probe runs and no toast is shown.
        if (mode != VideoSubtitleMode.HardSub) return detail.resolveVideoUrl(mode)
        if (!detail.video_url_sub.isNullOrEmpty()) return detail.video_url_sub
        val candidate = detail.inferredSubUrl
        if (candidate.isNullOrEmpty()) {
            return detail.resolveVideoUrl(VideoSubtitleMode.NoSub) ?: detail.effectiveVideoUrl
        }
        // Only reached when there is no explicit sub URL but an inferred one exists.
        val ok = CastingManager.probeVideoExists(candidate)
        if (ok) return candidate
        ToastManager.show("当前章节无带字幕版,已自动切换为无字幕版")
        return detail.resolveVideoUrl(VideoSubtitleMode.NoSub) ?: detail.effectiveVideoUrl
    }

    /**
     * Replaces whatever the shared player was playing, then (re)attaches this page's observers and
     * reads the real playing state once.
     */
    private fun setupPlayer(url: String, autoPlay: Boolean = false) {
        val item = MediaItem.fromUri(url)
        player.setMediaItem(item)
        // 是否自动播放交给 playWhenReady，由 Media3 在 READY 后自行起播。
        player.playWhenReady = autoPlay
        // Speed from PlayInfoStore is applied only when autoplaying; a paused load gets its speed
        // later in togglePlay or restoreLocalPlayback.
        if (autoPlay) player.setPlaybackSpeed(PlayInfoStore.speed.value.toFloat())
        player.prepare()
        attachListener()
        startTick()
        syncPlayingFromPlayer()
    }

    /** 以 player 实际状态同步 _isPlaying 及各层播放态。 */
    private fun syncPlayingFromPlayer() {
        val playing = player.isPlaying
        if (_isPlaying.value != playing) {
            _isPlaying.value = playing
            PlayInfoStore.setIsPlaying(playing)
            PlayerHub.setIsPlaying(playing)
        }
    }

    private fun attachListener() {
        // Removing the previous listener first keeps one callback per event; two listeners would,
        // for instance, run onPlayEnded twice and try to load the next chapter twice.
        playerListener?.let { player.removeListener(it) }
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (_isPlaying.value != isPlaying) {
                    _isPlaying.value = isPlaying
                    PlayInfoStore.setIsPlaying(isPlaying)
                    PlayerHub.setIsPlaying(isPlaying)
                }
            }
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> {
                        // player.duration is in ms and is negative while unknown, so only positive
                        // values update _duration.
                        player.duration.takeIf { it > 0 }?.let { _duration.value = it / 1000.0 }
                    }
                    Player.STATE_ENDED -> onPlayEnded()
                }
            }
            override fun onPositionDiscontinuity(oldPos: Player.PositionInfo, newPos: Player.PositionInfo, reason: Int) {
                // seek 造成的位置跳变表示时间线已稳定，结束 seek 门。
                if (reason == Player.DISCONTINUITY_REASON_SEEK) endSeek()
            }
        }
        player.addListener(listener)
        playerListener = listener
    }

    /**
     * Polls every 50 ms, about 20 position updates a second; cancelling the previous job first
     * keeps a single loop running.
     */
    private fun startTick() {
        tickJob?.cancel()
        tickJob = scope.launch {
            while (isActive) {
                tick()
                delay(50)
            }
        }
    }

    private fun tick() {
        if (!player.isPlaying) {
            _isPlaying.value
            player.isPlaying
        }

        // 持续刷新本地时长：prepare 时长可能未知，拿到后更新。
        val d = player.duration  // ms，未知时 <= 0
        if (d > 0) {
            val sec = d / 1000.0
            if (_duration.value != sec) _duration.value = sec
        }

        // 拖动/跳转期间不回写进度与 currentIndex。
        // Repeat mode：检测句末，未达 repeatTimes 上限仅 seek 回句首；
        // -1 = 无限，有限值 = 总播放次数
        if (isUserSeeking) return
        val realPlayTime = player.currentPosition / 1000.0
        val list = _lyricList.value
        val idx = _currentIndex.value
        // Example with sentences at 10.0 and 14.0 and repeatTimes 3: at 13.95 counts 0 and 1 seek
        // back to 10.0, and on the third pass 2 + 1 >= 3 releases the sentence, which plays three
        // times in total.
        if (_repeatMode.value && idx >= 0 && idx < list.size) {
            // 换新句时重置计数
            if (lastRepeatIndex != idx) { lastRepeatIndex = idx; repeatCount = 0; repeatReleasedIdx = -1 }
            val startTime = list[idx].timestamp
            // The last sentence ends at the chapter duration.
            val endTime = if (idx + 1 < list.size) list[idx + 1].timestamp else _duration.value
            // The 0.05 s tolerance matches the 50 ms polling step, so the end is not overshot by a
            // whole tick.
            if (repeatReleasedIdx != idx && realPlayTime >= endTime - 0.05) {
                val times = ReadingSettingsStore.repeatTimes.value.intValue
                val shouldRelease = times != -1 && repeatCount + 1 >= times
                if (!shouldRelease) {
                    // The gate stops the next ticks from writing back the pre-seek position before
                    // the player has moved.
                    beginSeek(false)
                    repeatCount++
                    _currentTime.value = startTime
                    player.seekTo((startTime * 1000).toLong())
                    // 投屏模式下同步循环 seek 到投屏端
                    if (CastingManager.isCasting.value) {
                        CastingManager.seekTo(startTime.toInt())
                    }
                    return
                } else { repeatReleasedIdx = idx; repeatCount = 0 }
            }
        }
        // Point-read：到句末即暂停，等用户手动点下一句
        if (_pointReadMode.value && idx >= 0 && idx < list.size) {
            val endTime = if (idx + 1 < list.size) list[idx + 1].timestamp else _duration.value
            // Returns before writing currentTime, so the index stays on the sentence that just
            // finished.
            if (realPlayTime >= endTime - 0.05) {
                player.pause()
                _isPlaying.value = false
                // 投屏模式下同步暂停投屏端
                if (CastingManager.isCasting.value) { CastingManager.pause() }
                return
            }
        }
        _currentTime.value = realPlayTime
        syncCurrentIndex(realPlayTime)
    }

    /** 播放完成：上报进度，按 loopMode 单曲重播，否则连播下一章或停止。 */
    private fun onPlayEnded() {
        reportFinishedProgress()
        val loopMode = PlayInfoStore.loopMode.value
        val chapterGuid = PlayerHub.currentChapterGuid
        when {
            // "single" replays the same chapter from the start; any other loopMode moves on or
            // stops.
            loopMode == "single" -> {
                player.seekTo(0); player.play()
                _isPlaying.value = true; PlayInfoStore.setIsPlaying(true); PlayerHub.setIsPlaying(true)
            }
            else -> {
                val next = PlayInfoStore.nextChapterGuid(chapterGuid)
                if (next != null) {
                    FeedbackLogger.addBreadcrumb("playback", "article_ended guid=$chapterGuid next=$next")
                    advanceToNextChapter(next, autoPlayLocally = true)
                } else {
                    _isPlaying.value = false; PlayInfoStore.setIsPlaying(false); PlayerHub.setIsPlaying(false)
                }
            }
        }
    }

    /** 上报当前章节播完进度（投屏与本地共用）。 */
    private fun reportFinishedProgress() {
        // Example: effective duration 0 and currentTime 87.6 reports fin 87 with dur 0; nothing is
        // written when both are zero or either guid is empty.
        val bookGuid = PlayerHub.currentBookGuid
        val chapterGuid = PlayerHub.currentChapterGuid
        if (bookGuid.isEmpty() || chapterGuid.isEmpty()) return
        val dur = getEffectiveDurationSec()
        val fin = if (dur > 0) dur else _currentTime.value.toInt()
        if (fin <= 0) return
        ChapterProgressStore.upsertProgressDetached(bookGuid, chapterGuid, fin, dur)
    }

    /** 加载 [nextGuid] 章节 → 更新 PlayerHub → 仅投屏中才重投屏；
     *  autoPlayLocally=true 本地连播成功后自动播放，false（投屏分支）保持暂停态。 */
    private fun advanceToNextChapter(
        nextGuid: String,
        autoPlayLocally: Boolean,
        castingToken: Long? = null,
    ) {
        // A busy job drops the request; for a casting request the drop counts as a failed load for
        // that token.
        if (chapterAdvanceJob?.isActive == true) {
            if (castingToken != null) {
                val decision = castingContinuationState.onLoadFailed(castingToken)
                if (decision == CastingContinuationState.Decision.RestoreLocal) {
                    restoreLocalPlayback(
                        positionMs = player.currentPosition.coerceAtLeast(0L),
                        message = "投屏异常,请重试",
                    )
                }
            }
            return
        }
        // Snapshot taken before loading, because loadArticle may publish new values and then fail.
        val oldDetail = _bookDetail.value
        val oldLyrics = _lyricList.value
        val oldMode = _playbackMode.value
        // Captured before the new media item replaces the current one, so a failed cast can resume
        // at this position.
        val localResumeMs = player.currentPosition.coerceAtLeast(0L)
        chapterAdvanceJob = scope.launch {
            try {
                val loaded = loadArticle(nextGuid, autoPlay = autoPlayLocally)
                if (loaded == null) {
                    _bookDetail.value = oldDetail
                    _lyricList.value = oldLyrics
                    _playbackMode.value = oldMode
                    if (castingToken != null) {
                        val decision = castingContinuationState.onLoadFailed(castingToken)
                        if (decision == CastingContinuationState.Decision.RestoreLocal) {
                            restoreLocalPlayback(
                                positionMs = localResumeMs,
                                message = "投屏异常,请重试",
                            )
                        }
                    } else {
                        // A failed local advance stops playback on every layer.
                        setPlayingAllLayers(false)
                    }
                    return@launch
                }

                // A false result means this token has been superseded, so the loaded chapter is
                // not announced or cast.
                if (castingToken != null &&
                    !castingContinuationState.onLoadSucceeded(castingToken)
                ) {
                    return@launch
                }

                PlayerHub.setCurrentChapterGuid(nextGuid)
                _requestNextChapterGuid.value = nextGuid
                // Not casting: local playback is done; with a token, the cast ended during the
                // load, which counts as a failed recast.
                if (!CastingManager.isCasting.value) {
                    if (
                        castingToken != null &&
                        castingContinuationState.onRecastFinished(
                            castingToken,
                            success = false,
                        ) == CastingContinuationState.Decision.RestoreLocal
                    ) {
                        restoreLocalPlayback(0L, "投屏失败,请重试")
                    }
                    return@launch
                }
                // Falls back to effectiveVideoUrl and then to an empty string.
                val castUrl = loaded.resolveVideoUrl(_subtitleMode.value)
                    ?.ifEmpty { null } ?: loaded.effectiveVideoUrl ?: ""
                // A local chain that continues while casting recasts without tracking the result.
                if (castingToken == null) {
                    CastingManager.recastCurrent(castUrl, loaded.title ?: "")
                    return@launch
                }
                val started = CastingManager.recastCurrent(
                    castUrl,
                    loaded.title ?: "",
                ) { success, _, confirmed ->
                    val decision = castingContinuationState.onRecastFinished(
                        castingToken,
                        success = success,
                        safeToResumeLocal = confirmed,
                    )
                    if (decision == CastingContinuationState.Decision.RestoreLocal) {
                        restoreLocalPlayback(0L, "投屏失败,请重试")
                    }
                }
                // A recast that did not start reports failure at once, since its callback would
                // not run.
                if (
                    !started &&
                    castingContinuationState.onRecastFinished(
                        castingToken,
                        success = false,
                    ) == CastingContinuationState.Decision.RestoreLocal
                ) {
                    restoreLocalPlayback(0L, "投屏失败,请重试")
                }
            } finally {
                // Clears the field only if it still points at this job, so a late-finishing
                // cancelled job cannot wipe a newer reference.
                if (chapterAdvanceJob == coroutineContext[Job]) {
                    chapterAdvanceJob = null
                }
            }
        }
    }

    /** 投屏停止后：取消投屏连播，并在投屏端位置（或本地位置）恢复本地播放。 */
    fun resumeLocalAfterCastingStopped(message: String, remotePositionSec: Int = 0) {
        castingContinuationState.cancel()
        chapterAdvanceJob?.cancel()
        chapterAdvanceJob = null
        restoreLocalPlayback(
            positionMs = if (remotePositionSec > 0) {
                remotePositionSec * 1000L
            } else {
                player.currentPosition.coerceAtLeast(0L)
            },
            message = message,
        )
    }

    /**
     * Ends the remote chain with local playback paused at full volume.
     */
    private fun finishCastingSequence() {
        CastingManager.completeRemotePlayback()
        player.pause()
        player.volume = 1f
        setPlayingAllLayers(false)
    }

    /**
     * Reattaches observers because a manual switch or teardown may have removed them; with no
     * playable media, only the playing flags are cleared.
     */
    private fun restoreLocalPlayback(positionMs: Long, message: String?) {
        CastingManager.abandonContinuationForLocalPlayback()
        player.volume = 1f
        if (_playbackMode.value != PlaybackMode.None) {
            attachListener()
            startTick()
            player.seekTo(positionMs)
            player.setPlaybackSpeed(PlayInfoStore.speed.value.toFloat())
            player.play()
            setPlayingAllLayers(true)
        } else {
            setPlayingAllLayers(false)
        }
        if (!message.isNullOrEmpty()) {
            ToastManager.show(message)
        }
    }

    private fun setPlayingAllLayers(value: Boolean) {
        _isPlaying.value = value
        PlayInfoStore.setIsPlaying(value)
        PlayerHub.setIsPlaying(value)
    }

    /**
     * While casting, a subtitle switch cancels any pending continuation, so no chapter load runs
     * with the old mode.
     */
    fun switchSubtitleMode(mode: VideoSubtitleMode) {
        if (_subtitleMode.value == mode) return
        if (CastingManager.isCasting.value) {
            castingContinuationState.cancel()
            chapterAdvanceJob?.cancel()
            chapterAdvanceJob = null
        }
        _subtitleMode.value = mode
        val detail = _bookDetail.value ?: return
        // 优先用官方字段，缺失才退回推断地址。
        val newUrl = detail.resolveVideoUrl(mode)
            ?.takeIf { it.isNotEmpty() }
            ?: when (mode) {
                VideoSubtitleMode.HardSub -> detail.inferredSubUrl
                VideoSubtitleMode.NoSub -> detail.inferredNoSubUrl
            }
        if (newUrl == null || !isVideoURL(newUrl)) return
        val curSec = _currentTime.value
        val wasPlaying = _isPlaying.value
        player.setMediaItem(MediaItem.fromUri(newUrl))
        player.prepare()
        // Seeking after prepare keeps the position across the URL swap.
        player.seekTo((curSec * 1000).toLong())
        if (wasPlaying) player.play()
    }

    /** 离开播放页：只终止本页时钟/任务链，不影响共享 PlayerHub.player。 */
    fun teardown() {
        castingContinuationState.cancel()
        manualSwitchState.cancel()
        chapterAdvanceJob?.cancel()
        chapterAdvanceJob = null
        teardownPlaybackObservers()
    }

    private fun teardownPlaybackObservers() {
        // 取消页面级 tick/seek 计时/listener，不能 release PlayerHub.player。
        tickJob?.cancel(); tickJob = null
        seekSafetyJob?.cancel()
        seekSafetyJob = null
        isUserSeeking = false
        syncIndexAfterSeek = false
        playerListener?.let { player.removeListener(it) }
        playerListener = null
    }

    /**
     * Cancelling scope means later launches here never run, so the view model cannot be reused
     * afterwards.
     */
    fun dispose() {
        teardown()
        runCatching { scope.cancel() }
    }

    /**
     * Only cancels scope; the listener on the shared player is removed by teardown.
     */
    override fun onCleared() {
        super.onCleared()
        runCatching { scope.cancel() }
    }

    /** seek 到指定时间（秒），同步本地播放器 + 状态 + 投屏端。 */
    fun seekTo(seconds: Double) {
        // Requests below 0 are ignored.
        if (seconds < 0) return
        player.seekTo((seconds * 1000).toLong())
        _currentTime.value = seconds
        if (CastingManager.isCasting.value) {
            CastingManager.seekTo(seconds.toInt())
        }
    }

    /**
     * Flags are flipped at once instead of waiting for the player callback; a chapter at
     * STATE_ENDED restarts from 0.
     */
    fun togglePlay(speed: Double = 1.0) {
        val wasPlaying = _isPlaying.value
        if (wasPlaying) {
            player.pause()
        } else {
            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
            player.setPlaybackSpeed(speed.toFloat())
            player.play()
        }
        val newIsPlaying = !wasPlaying
        _isPlaying.value = newIsPlaying
        PlayInfoStore.setIsPlaying(newIsPlaying)
        PlayerHub.setIsPlaying(newIsPlaying)
        if (CastingManager.isCasting.value) {
            if (wasPlaying) CastingManager.pause() else CastingManager.play()
        }
    }

    /** 强制暂停播放。 */
    fun pausePlayback() {
        player.pause()
        _isPlaying.value = false
        PlayInfoStore.setIsPlaying(false)
        PlayerHub.setIsPlaying(false)
        if (CastingManager.isCasting.value) CastingManager.pause()
    }

    /** 设置播放速率（仅播放中生效）。 */
    fun setSpeed(speed: Double) {
        if (_isPlaying.value) player.setPlaybackSpeed(speed.toFloat())
    }

    /** 计算指定播放时间属于第几个索引：
     *  取 time + 0.05 >= timestamp[k] 中最后一个满足条件的 k。 */
    private fun syncCurrentIndex(time: Double) {
        val list = _lyricList.value
        if (list.isEmpty()) return
        val threshold = time + 0.05
        var newIdx = -1
        for (i in list.indices) {
            if (threshold >= list[i].timestamp) newIdx = i else break
        }
        if (newIdx != _currentIndex.value) _currentIndex.value = newIdx
    }

    /** Repeat mode 切换：开启时关闭点读、重置计数并跳到当前句起点。 */
    fun toggleRepeat() {
        // Turning the mode on or off always clears the count and marks, so a new repeat starts
        // from zero.
        val newVal = !_repeatMode.value
        _repeatMode.value = newVal
        repeatCount = 0
        lastRepeatIndex = -1
        repeatReleasedIdx = -1
        if (newVal) {
            _pointReadMode.value = false
            // 跳到当前句起点
            val curIdx = _currentIndex.value
            val list = _lyricList.value
            if (curIdx >= 0 && curIdx < list.size) {
                val startT = list[curIdx].timestamp
                beginSeek(false)
                _currentTime.value = startT
                player.seekTo((startT * 1000).toLong())
                // Repeat needs playback, so a paused player is started.
                if (!_isPlaying.value) {
                    player.play()
                    setPlayingAllLayers(true)
                }
            }
        }
    }

    /** Point-read mode 切换，开启时关闭 repeat。 */
    fun togglePointRead() {
        // Repeat and point-read are never both on: enabling either turns the other off.
        _pointReadMode.value = !_pointReadMode.value
        if (_pointReadMode.value) { _repeatMode.value = false }
    }

    /** seek 到指定索引的句子开头，同步 currentTime + 驱动列表选择。
     *  点读模式下 seek 后自动续播。
     *
     *  视频版：seek 到 ceil(timestamp)，并以下一句起点 - 0.05 为上限，
     *  但不早于原 timestamp。 */
    fun seekTo(timestamp: Double, index: Int) {
        // The index is set before seeking and the gate is closed, so ticks cannot recompute it
        // from the old position.
        _currentIndex.value = index
        beginSeek(false)
        run {
            val list = _lyricList.value
            val target = if (_playbackMode.value == PlaybackMode.Video) {
                val ceilVal = java.lang.Math.ceil(timestamp)
                val nextTs = list.getOrNull(index + 1)?.timestamp
                if (nextTs != null && nextTs > timestamp) {
                    java.lang.Math.min(ceilVal, nextTs - 0.05)
                        .let { if (it < timestamp) timestamp else it }
                } else ceilVal
            } else timestamp
            _currentTime.value = target
            player.seekTo((target * 1000).toLong())
            if (CastingManager.isCasting.value) CastingManager.seekTo(target.toInt())
        }
        // 点读模式：seek 后自动续播句子
        if (_pointReadMode.value) {
            player.play()
            setPlayingAllLayers(true)
        }
    }

    // Slider 拖动期间为 true。
    var isSliderEditing = false
        private set

    fun handleSliderEditing(editing: Boolean) {
        if (editing) {
            isSliderEditing = true
            // 必须同步置 isUserSeeking：Slider 拖动中 tick 不得回写进度；
            // 松手时 syncAfter=true，endSeek 后由 syncCurrentIndex 重新同步当前句。
            isUserSeeking = true
            // Cancelling the fallback keeps the gate closed for the whole drag, however long it
            // lasts.
            seekSafetyJob?.cancel()
        } else {
            isSliderEditing = false
            // On release, the player jumps to the last scrubbed value, and the index is recomputed
            // once the gate opens.
            beginSeek(syncAfter = true)
            player.seekTo((_currentTime.value * 1000).toLong())
            if (CastingManager.isCasting.value) {
                CastingManager.seekTo(_currentTime.value.toInt())
            }
        }
    }

    /**
     * Only moves the displayed time; the player seeks when handleSliderEditing(false) is called.
     */
    fun setCurrentTimeDuringScrub(seconds: Double) { _currentTime.value = seconds }

    companion object {
        /** 解析 "MM:SS" 及 "MM:SS.MS" 格式时间戳为秒；格式不符返回 0。 */
        fun parseTimestamp(str: String): Double {
            val parts = str.split(":")
            if (parts.size != 2) return 0.0
            val min = parts[0].toDoubleOrNull() ?: 0.0
            val sParts = parts[1].split(".")
            val sec = sParts[0].toDoubleOrNull() ?: 0.0
            val ms = if (sParts.size > 1) {
                val raw = sParts[1]
                (raw.toDoubleOrNull() ?: 0.0) / Math.pow(10.0, raw.length.toDouble())
            } else 0.0
            return min * 60 + sec + ms
        }

        /** 仅真正的视频文件后缀（忽略查询串）才视为视频。 */
        fun isVideoURL(url: String): Boolean {
            val lower = url.lowercase().substringBefore("?")
            return listOf(".mp4", ".m3u8", ".mov", ".webm", ".m4v").any { lower.endsWith(it) }
        }
    }
}
