/*
 * Holds a single StateFlow of VideoFollowState for a screen where the user repeats timed sentences
 * from a video. loadParagraph fills the sentence list with start and end seconds. For each
 * sentence index, startRecording and stopAndEvaluate store the recorded file, then the score,
 * uploaded audio URL and evaluation in per-index maps. Those maps feed three things: playback of
 * the user's own take, a dub preview that plays takes over the muted video, and prepareDubPreview,
 * which hands a summary to WorkPreviewBuffer. Dub preview steps from sentence to sentence through
 * player-completion or main-looper fallback callbacks, and a session token discards stale ones.
 * teardown and onCleared stop recording and preview.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.core.audio.AudioPlayerManager
import cn.fenvavia.tiantiantingdu.core.audio.WavRecorder
import cn.fenvavia.tiantiantingdu.data.FollowReadRepository
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.BookDetailRepository
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 视频跟读 VM。
 *
 * 录音用 WavRecorder、播放用 AudioPlayerManager,
 * 评分接口为 FollowReadRepository.uploadAndEvaluate,文本段落接口为 BookDetailRepository。
 * 录音不足 500ms 不评分;评分成功后回调 [onScored]。
 */
class VideoFollowViewModel : ViewModel() {

    /**
     * Every change replaces the whole state with a copy, so each update rereads the current value
     * before copying.
     */
    private val _state = MutableStateFlow(VideoFollowState())
    val state: StateFlow<VideoFollowState> = _state.asStateFlow()

    /**
     * One recorder is shared by startRecording, stopAndEvaluate and cancelRecordingIfAny.
     */
    private val recorder = WavRecorder()
    /**
     * Set by startRecording and read by stopAndEvaluate to enforce the 500 ms minimum.
     */
    private var recordStartTime = 0L
    /**
     * Becomes true before the request finishes, so a failed load is not retried until teardown
     * resets it.
     */
    private var loaded = false
    /**
     * The progress-polling coroutine of the current own-recording playback, cancelled whenever
     * playback restarts or stops.
     */
    private var myPlayJob: Job? = null

    // 仅配音预览:按配音子集逐句播放录音,视频静音同步
    private val dubHandler = Handler(Looper.getMainLooper())
    /**
     * Incremented on every start, advance and stop. Callbacks carry the token they were scheduled
     * with and do nothing if it no longer matches.
     */
    private var dubSessionToken = 0
    private var dubFallback: Runnable? = null
    /**
     * These video controls are supplied by toggleDubPreview and dropped by stopDubPreview.
     */
    private var dubSeekVideo: ((Double) -> Unit)? = null
    private var dubPlayMutedVideo: (() -> Unit)? = null
    private var dubPauseVideo: (() -> Unit)? = null

    /** 加载文本段落。 */
    fun loadParagraph(chapterGuid: String, startIndex: Int) {
        if (loaded) return
        loaded = true
        viewModelScope.launch {
            runCatching {
                val raw = BookDetailRepository.getBookParagraphes(chapterGuid)
                val lyrics = raw?.lyric_list.orEmpty()
                // Each sentence ends where the next one starts, and the last gets five seconds.
                // For example, timestamps "00:03" and "00:07.5" give 3.0–7.5 and 7.5–12.5.
                val sentences = lyrics.mapIndexed { idx, item ->
                    val en = item.content?.en.orEmpty().joinToString(" ") { it.text.orEmpty() }
                    val zh = item.content?.zh.orEmpty()
                    val start = parseTimestamp(item.timestamp ?: "00:00")
                    val end = if (idx + 1 < lyrics.size) {
                        parseTimestamp(lyrics[idx + 1].timestamp ?: "00:00")
                    } else {
                        start + 5
                    }
                    VideoFollowSentence(en, zh, start, end)
                }
                _state.value = _state.value.copy(
                    sentences = sentences,
                    currentIndex = if (startIndex in 1 until sentences.size) startIndex else 0,
                    audioUrl = raw?.audio_url.orEmpty(),
                    videoUrl = raw?.effectiveVideoUrl.orEmpty(),
                )
            }.onFailure { /* 加载失败保持空态 */ }
        }
    }

    fun setMode(mode: FollowMode) {
        // Choosing the current mode again keeps the recordings and scores.
        if (_state.value.mode == mode) return
        if (_state.value.isDubPreviewing) stopDubPreview()
        // 切换模式时清空本章录音/评分,准备新一轮
        _state.value = _state.value.copy(
            mode = mode,
            statusText = "",
            scoreMap = emptyMap(),
            recordingMap = emptyMap(),
            audioUrlMap = emptyMap(),
            evaluationMap = emptyMap(),
        )
    }
    fun setVisibility(v: TextVisibility) { _state.value = _state.value.copy(visibility = v) }
    fun setPlaybackRate(r: Double) { _state.value = _state.value.copy(playbackRate = r) }
    fun setAutoReplay(a: Boolean) { _state.value = _state.value.copy(autoReplay = a) }
    /**
     * Out-of-range indices are ignored silently.
     */
    fun setCurrentIndex(i: Int) {
        if (i in _state.value.sentences.indices) _state.value = _state.value.copy(currentIndex = i)
    }
    fun setPlayingOriginal(p: Boolean) { _state.value = _state.value.copy(isPlayingOriginal = p) }

    /**
     * Only the score and evaluation are cleared here; the old file and audio URL stay until a new
     * recording replaces them.
     */
    fun startRecording(index: Int) {
        // 重新录音时清除该句旧分数/评测
        _state.value = _state.value.copy(
            isRecording = true,
            statusText = "",
            scoreMap = _state.value.scoreMap - index,
            evaluationMap = _state.value.evaluationMap - index,
        )
        recordStartTime = System.currentTimeMillis()
        recorder.start()
    }

    /** 停止录音并评分;评分成功回调 [onScored]。 */
    fun stopAndEvaluate(index: Int, refText: String, onScored: (Int) -> Unit) {
        // Elapsed time is measured before stopping, so it covers the whole recording.
        val elapsed = System.currentTimeMillis() - recordStartTime
        val file = recorder.stop()
        _state.value = _state.value.copy(isRecording = false)
        // With no file, nothing is stored and no message is shown.
        if (file == null) return
        // A take shorter than 500 ms is discarded, so any earlier recording for this index remains
        // in recordingMap.
        if (elapsed < 500) {
            ToastManager.show("录音时间太短,请再试一次")
            return
        }
        // The file is stored before upload, so playMyRecording works even if evaluation later
        // fails.
        _state.value = _state.value.copy(
            isEvaluating = true,
            statusText = "正在处理...",
            recordingMap = _state.value.recordingMap + (index to file),
        )
        viewModelScope.launch {
            val r = FollowReadRepository.uploadAndEvaluate(file, refText)
            // On failure the sentence keeps its file but has no audio URL, so it is left out of
            // dub preview and prepareDubPreview.
            if (r == null) {
                _state.value = _state.value.copy(isEvaluating = false, statusText = "")
                ToastManager.error("评分失败,请重试")
                return@launch
            }
            // toInt truncates toward zero, e.g. 87.9 becomes 87.
            val score = r.eval.overallV.toInt()
            val cur = _state.value
            _state.value = cur.copy(
                isEvaluating = false,
                statusText = "得分: $score",
                scoreMap = cur.scoreMap + (index to score),
                audioUrlMap = cur.audioUrlMap + (index to r.audioUrl),
                evaluationMap = cur.evaluationMap + (index to r.eval),
            )
            onScored(score)
            // 2 秒后消除得分提示
            delay(2000)
            val now = _state.value
            // Clears the message only if it still shows this score, so a newer status is not
            // erased.
            if (!now.isEvaluating && now.statusText == "得分: $score") {
                _state.value = now.copy(statusText = "")
            }
        }
    }

    /**
     * The stopped file is discarded and nothing is stored.
     */
    fun cancelRecordingIfAny() {
        if (_state.value.isRecording) {
            recorder.stop()
            _state.value = _state.value.copy(isRecording = false)
        }
    }

    fun playMyRecording(index: Int) {
        val file = _state.value.recordingMap[index] ?: return
        // Stops the previous poll so two loops never write progress at once.
        myPlayJob?.cancel()
        _state.value = _state.value.copy(playbackProgress = 0f)
        AudioPlayerManager.play(file.absolutePath, 1f) {
            _state.value = _state.value.copy(playbackProgress = 0f)
        }
        myPlayJob = viewModelScope.launch {
            // Polls every 50 ms until the player stops or the job is cancelled. For example, pos
            // 1500 and dur 3000 give 0.5; an unknown duration of 0 skips the update.
            while (isActive) {
                delay(50)
                val dur = AudioPlayerManager.durationMs()
                val pos = AudioPlayerManager.positionMs()
                if (!AudioPlayerManager.isPlaying()) break
                if (dur > 0) {
                    _state.value = _state.value.copy(
                        playbackProgress = (pos.toFloat() / dur).coerceIn(0f, 1f),
                    )
                }
            }
        }
    }

    fun stopMyRecordingPlayback() {
        myPlayJob?.cancel()
        AudioPlayerManager.stop()
        _state.value = _state.value.copy(playbackProgress = 0f)
    }

    /** 删除该句录音与评分,恢复初始态。 */
    fun deleteRecording(index: Int) {
        // Stops the shared player whatever it is playing.
        myPlayJob?.cancel()
        AudioPlayerManager.stop()
        val cur = _state.value
        _state.value = cur.copy(
            playbackProgress = 0f,
            statusText = "",
            scoreMap = cur.scoreMap - index,
            recordingMap = cur.recordingMap - index,
            audioUrlMap = cur.audioUrlMap - index,
            evaluationMap = cur.evaluationMap - index,
        )
    }

    fun teardown() {
        // Stops recording and preview first, then cancels every coroutine in viewModelScope,
        // including evaluations in flight. Because a cancelled evaluation never clears
        // isEvaluating, it is reset here; resetting loaded allows loadParagraph to run again.
        cancelRecordingIfAny()
        stopDubPreview()
        viewModelScope.coroutineContext.cancelChildren()
        _state.value = _state.value.copy(isEvaluating = false, statusText = "")
        loaded = false
    }

    // —— 配音预览:按配音子集逐句播放录音 ——

    private data class RecordedDubItem(
        val index: Int,
        val sentence: VideoFollowSentence,
        val file: File,
    )

    /** 取配音子集:有录音且有上传音频、时间段有效,按开始时间排序。 */
    private fun recordedDubSentences(): List<RecordedDubItem> {
        /**
         * Keeps indices that have a file, a non-empty uploaded URL and end > start, sorted by
         * start time.
         */
        val cur = _state.value
        return cur.sentences.mapIndexedNotNull { i, s ->
            val file = cur.recordingMap[i] ?: return@mapIndexedNotNull null
            if (cur.audioUrlMap[i].isNullOrEmpty() || s.end <= s.start) return@mapIndexedNotNull null
            RecordedDubItem(i, s, file)
        }.sortedBy { it.sentence.start }
    }

    /** 切换仅配音预览;视频由 seek/playMuted/pause 回调控制。 */
    fun toggleDubPreview(
        seekVideo: (Double) -> Unit,
        playMutedVideo: () -> Unit,
        pauseVideo: () -> Unit,
    ) {
        if (_state.value.isDubPreviewing) { stopDubPreview(); return }
        val batch = recordedDubSentences()
        if (batch.isEmpty()) { ToastManager.show("还没有配音录音"); return }
        // 只能预览连续配音
        val ok = (1 until batch.size).all { batch[it].index == batch[it - 1].index + 1 }
        if (!ok) { ToastManager.show("只能预览连续配音,请不要跳句"); return }

        dubSeekVideo = seekVideo
        dubPlayMutedVideo = playMutedVideo
        dubPauseVideo = pauseVideo
        _state.value = _state.value.copy(isDubPreviewing = true)
        // The fresh token makes leftover callbacks from any earlier session no-ops.
        playDubAudioForRecorded(batch, 0, ++dubSessionToken)
    }

    private fun playDubAudioForRecorded(batch: List<RecordedDubItem>, idx: Int, token: Int) {
        // Reaching the end of the batch, or any stale or stopped call, ends the preview, which
        // pauses the video and resets the flag.
        if (!_state.value.isDubPreviewing || token != dubSessionToken || idx >= batch.size) {
            stopDubPreview(); return
        }
        val item = batch[idx]
        // Moves the highlighted sentence in step with the audio.
        setCurrentIndex(item.index)
        dubSeekVideo?.invoke(item.sentence.start)
        dubPlayMutedVideo?.invoke()
        // 播放录音;播完后 advanceDub 进入下一句
        AudioPlayerManager.play(item.file.absolutePath, 1f) {
            advanceDub(batch, idx, token)
        }
        // 兜底:播放结束回调未触发时按句长推进
        dubFallback?.let { dubHandler.removeCallbacks(it) }
        // Delay is max(0.5, length) + 0.5 seconds. A 3.0–5.2 sentence waits 2700 ms; a 0.2 s
        // sentence waits 1000 ms.
        val dur = maxOf(0.5, item.sentence.end - item.sentence.start)
        val runnable = Runnable { advanceDub(batch, idx, token) }
        dubFallback = runnable
        dubHandler.postDelayed(runnable, ((dur + 0.5) * 1000).toLong())
    }

    private fun advanceDub(batch: List<RecordedDubItem>, idx: Int, token: Int) {
        if (!_state.value.isDubPreviewing || token != dubSessionToken) return
        // Whichever event arrives first bumps the token, so the second one finds a mismatch and
        // returns.
        dubSessionToken++  // 废弃这一段所有事件，防 ended 与兜底双触发
        dubFallback?.let { dubHandler.removeCallbacks(it) }; dubFallback = null
        playDubAudioForRecorded(batch, idx + 1, dubSessionToken)
    }

    fun stopDubPreview() {
        // Clearing the flag and bumping the token make any pending completion or fallback call
        // return early.
        _state.value = _state.value.copy(isDubPreviewing = false)
        dubSessionToken++
        AudioPlayerManager.stop()
        dubFallback?.let { dubHandler.removeCallbacks(it) }; dubFallback = null
        // Pauses the video before the callbacks are dropped.
        dubPauseVideo?.invoke()
        dubSeekVideo = null
        dubPlayMutedVideo = null
        dubPauseVideo = null
    }

    /** 汇总已配音句子生成作品预览数据,写入 WorkPreviewBuffer。 */
    fun prepareDubPreview(
        bookGuid: String,
        chapterGuid: String,
        bookName: String,
        videoUrl: String,
        videoDurationSec: Double = 0.0,
    ) {
        val cur = _state.value
        // 优先使用已加载的视频地址,为空时用传入的 videoUrl
        val resolvedUrl = cur.videoUrl.ifEmpty { videoUrl }

        // 只取已上传音频且时间段有效的句
        val audioSentences = cur.sentences.withIndex().filter { (i, s) ->
            !cur.audioUrlMap[i].isNullOrEmpty() && s.end > s.start
        }
        // Sub-scores are averaged only over sentences that have an evaluation. The divisor is at
        // least 1, so with none they come out as 0.0.
        val evaluations = audioSentences.mapNotNull { (i, _) -> cur.evaluationMap[i] }
        val divisor = maxOf(evaluations.size, 1).toDouble()
        val pronunciation = evaluations.sumOf { it.pronunciationV } / divisor
        val fluency = evaluations.sumOf { it.fluencyV } / divisor
        val integrity = evaluations.sumOf { it.integrityV } / divisor
        val rhythm = evaluations.sumOf { it.rhythmV } / divisor
        // The total averages every included sentence, counting a missing score as 0. For example,
        // 80 and 90 give 85.0.
        val score = if (audioSentences.isEmpty()) {
            0.0
        } else {
            audioSentences.sumOf { (i, _) -> (cur.scoreMap[i] ?: 0).toDouble() } / audioSentences.size
        }

        val audios = audioSentences.map { (i, s) ->
            PreviewAudioSegment(cur.audioUrlMap[i]!!, s.start, s.end - s.start)
        }
        val scripts = audioSentences.map { (i, s) ->
            mapOf("en" to s.en, "cn" to s.zh, "start" to s.start, "end" to s.end, "score" to (cur.scoreMap[i] ?: 0))
        }
        // 时长取最后一句结束时刻与视频时长中的较大者
        val lastEnd = cur.sentences.maxOfOrNull { it.end } ?: 0.0
        // A non-finite or non-positive video duration is ignored. For example, lastEnd 62.5 and
        // video 60.0 give 62.5.
        val durationSec = maxOf(lastEnd, videoDurationSec.takeIf { it.isFinite() && it > 0 } ?: 0.0)
        // The same script list is stored both as a Gson JSON string and as the list itself.
        WorkPreviewBuffer.set(PreviewWorkData(
            bookGuid = bookGuid,
            chapterGuid = chapterGuid,
            title = "$bookName 配音作品",
            bookName = bookName,
            videoUrl = resolvedUrl,
            totalScore = score,
            pronunciation = pronunciation, fluency = fluency, integrity = integrity, rhythm = rhythm,
            subtitleData = Gson().toJson(scripts),
            audioSegments = audios, subtitles = scripts,
            durationSec = durationSec,
            timelineVersion = 2,
        ))
    }

    /**
     * Integer division truncates, e.g. 85 and 90 give 87.
     */
    private fun averageScore(): Int {
        val values = _state.value.scoreMap.values
        return if (values.isEmpty()) 0 else values.sum() / values.size
    }

    /**
     * Examples: "01:02.5" gives 62.5, "1:00:05" gives 3605, a bare "7.25" gives 7.25. Unparsable
     * parts count as 0, and blank input gives 0.0.
     */
    private fun parseTimestamp(str: String): Double {
        val s = str.trim()
        if (s.isEmpty()) return 0.0
        val p = s.split(":")
        return when (p.size) {
            2 -> (p[0].toDoubleOrNull() ?: 0.0) * 60 + (p[1].toDoubleOrNull() ?: 0.0)
            3 -> (p[0].toDoubleOrNull() ?: 0.0) * 3600 +
                (p[1].toDoubleOrNull() ?: 0.0) * 60 + (p[2].toDoubleOrNull() ?: 0.0)
            else -> s.toDoubleOrNull() ?: 0.0
        }
    }

    /**
     * Preview is stopped only when it is active, so the stored pause callback runs only in that
     * case.
     */
    override fun onCleared() {
        cancelRecordingIfAny()
        if (_state.value.isDubPreviewing) stopDubPreview()
        super.onCleared()
    }
}
