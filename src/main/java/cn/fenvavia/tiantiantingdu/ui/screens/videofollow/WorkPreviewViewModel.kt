/*
 * Turns the buffered preview data from WorkPreviewBuffer into a synthesized preview video, then
 * saves or publishes it as a work. All UI state lives in one MutableStateFlow and is replaced by
 * copy on each change. Synthesis and submission each keep a generation counter. Every start or
 * cancel increments it, and a coroutine writes state only if its captured generation still
 * matches, so late results are dropped. Save and publish do nothing until synthesis has produced a
 * non-empty previewUrl, and dispose bumps both counters and cancels both jobs.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.FollowReadApi
import cn.fenvavia.tiantiantingdu.data.model.CreateWorkRequest
import cn.fenvavia.tiantiantingdu.data.net.ApiException
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class WorkPreviewViewModel : ViewModel() {
    private val _state = MutableStateFlow(WorkPreviewState())
    val state: StateFlow<WorkPreviewState> = _state.asStateFlow()

    /**
     * Reads the buffer on every access rather than caching it, so it shows null once a successful
     * submit has cleared the buffer.
     */
    val workData: PreviewWorkData? get() = WorkPreviewBuffer.data

    /** 合成 generation：每次合成自增，回调里比对，过期回调丢弃 */
    private var synthesisGeneration = 0L
    private var synthesisJob: Job? = null

    /** 提交 generation：保存/发布回调同理丢弃 */
    private var submitGeneration = 0L
    private var submitJob: Job? = null

    /** 预览播放失败重试（最多 3 次，间隔 800ms） */
    private var previewLoadRetryCount = 0
    private val maxPreviewLoadRetry = 3

    fun synthesize() {
        // Resetting the retry count gives each manual synthesis the full three automatic retries
        // again.
        if (disposed || _state.value.isSubmitting) return
        previewLoadRetryCount = 0
        startSynthesis()
    }

    /**
     * For example, the count goes 0→1→2→3 over three errors, and each step schedules a retry after
     * 800 ms; a fourth error gives up and shows the error.
     */
    fun onMediaError() {
        if (disposed || _state.value.isSubmitting) return
        if (previewLoadRetryCount < maxPreviewLoadRetry) {
            previewLoadRetryCount++
            startSynthesis(delayMs = 800)
        } else {
            // Bumping the generation here keeps an in-flight result from overwriting the failure
            // state set below.
            cancelSynthesis()
            _state.value = _state.value.copy(
                isSynthesizing = false,
                previewUrl = null,
                error = "预览视频加载失败,请重试"
            )
        }
    }

    private fun startSynthesis(delayMs: Long = 0) {
        // When the buffer is empty, only the error is set and isSynthesizing is left unchanged.
        val data = WorkPreviewBuffer.data ?: run {
            _state.value = _state.value.copy(error = "作品数据丢失,请重新预览")
            return
        }
        // The counter is incremented before the old job is cancelled, so that job's catch and
        // finally blocks see a stale generation and leave state and the new job reference alone.
        val generation = ++synthesisGeneration
        synthesisJob?.cancel()
        // Clearing previewUrl disables save and publish until the new result arrives.
        _state.value = _state.value.copy(isSynthesizing = true, previewUrl = null, error = null)
        synthesisJob = viewModelScope.launch {
            try {
                // The delay runs inside the job, so cancelling during the wait also aborts the
                // retry.
                if (delayMs > 0) kotlinx.coroutines.delay(delayMs)
                val audioList = data.audioSegments.map { seg ->
                    mapOf("AudioUrl" to seg.audioUrl, "StartTime" to seg.startTime, "MaxDuration" to seg.maxDuration)
                }
                val result = FollowReadApi.synthesizePreview(data.videoUrl, audioList, data.subtitles)
                // Checked after the suspending call, because a newer synthesis or dispose may have
                // started meanwhile.
                if (!isActive || disposed || generation != synthesisGeneration) return@launch
                // An empty URL is treated as a failed synthesis.
                if (result.isEmpty()) {
                    _state.value = _state.value.copy(isSynthesizing = false, error = "合成失败,请重试")
                } else {
                    _state.value = _state.value.copy(isSynthesizing = false, previewUrl = result)
                }
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                // Rethrown so that cancellation ends the coroutine instead of being reported as a
                // network error.
                throw e
            } catch (e: ApiException) {
                if (disposed || generation != synthesisGeneration) return@launch
                _state.value = _state.value.copy(isSynthesizing = false, error = e.message ?: "合成失败,请重试")
            } catch (e: Exception) {
                if (disposed || generation != synthesisGeneration) return@launch
                _state.value = _state.value.copy(isSynthesizing = false, error = "合成失败,请检查网络后重试")
            } finally {
                // The job reference is cleared only while it is still current; otherwise a newer
                // job's reference would be nulled.
                if (generation == synthesisGeneration) synthesisJob = null
            }
        }
    }

    fun save() = submit(isPublic = false, maskText = "正在保存作品...")
    fun publish() = submit(isPublic = true, maskText = "正在发布作品...")

    private fun submit(isPublic: Boolean, maskText: String) {
        // Both the flag and the active-job check guard against a repeated tap starting a second
        // request.
        if (disposed || _state.value.isSubmitting || submitJob?.isActive == true) return
        val data = WorkPreviewBuffer.data ?: return
        val previewUrl = _state.value.previewUrl
        // A successful synthesis is required before anything can be submitted.
        if (previewUrl.isNullOrEmpty()) return

        val generation = ++submitGeneration
        _state.value = _state.value.copy(isSubmitting = true, submitMaskText = maskText)
        submitJob = viewModelScope.launch {
            try {
                val request = CreateWorkRequest(
                    bookGuid = data.bookGuid,
                    chapterGuid = data.chapterGuid,
                    title = data.title,
                    bookName = data.bookName,
                    videoUrl = data.videoUrl,
                    previewVideoUrl = previewUrl,
                    totalScore = data.totalScore,
                    pronunciation = data.pronunciation,
                    fluency = data.fluency,
                    integrity = data.integrity,
                    rhythm = data.rhythm,
                    subtitleData = data.subtitleData,
                    isPublic = isPublic,
                    audioUrl = previewUrl,
                    duration = data.durationSec,
                    timelineVersion = data.timelineVersion
                )
                val workId = FollowReadApi.createWork(request)
                // A dispose during the network call makes the result silently ignored.
                if (!isActive || disposed || generation != submitGeneration) return@launch

                ToastManager.success(
                    if (isPublic) "已提交审核，审核通过后发布" else "已保存到我的作品"
                )
                // 成功后清理预览缓冲区
                WorkPreviewBuffer.clear()
                // 先回首页清栈，再 push 作品详情 → 详情 pop 回到首页
                if (workId.isNotEmpty()) {
                    // With an empty workId, the toast and buffer clear still happen but no
                    // navigation occurs.
                    Router.popToRoot()
                    Router.push(AppDestination.FollowWorkDetail(workId))
                }
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                throw e
            } catch (e: ApiException) {
                if (!disposed && generation == submitGeneration)
                    ToastManager.error(e.message ?: "操作失败,请重试")
            } catch (e: Exception) {
                if (!disposed && generation == submitGeneration)
                    ToastManager.error("操作失败,请重试")
            } finally {
                // isSubmitting is reset only for the current generation, so after dispose the
                // state is left as it was.
                if (!disposed && generation == submitGeneration) {
                    _state.value = _state.value.copy(isSubmitting = false)
                    submitJob = null
                }
            }
        }
    }

    /** 释放资源：取消合成/提交任务 */
    private var disposed = false

    /**
     * Repeated calls do nothing; the submit generation bump makes a still-running submit skip its
     * toasts and its state reset.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        cancelSynthesis()
        submitGeneration++
        submitJob?.cancel()
        submitJob = null
    }

    private fun cancelSynthesis() {
        synthesisGeneration++
        synthesisJob?.cancel()
        synthesisJob = null
    }

    override fun onCleared() {
        // Running dispose here means cleanup happens even if the UI never calls it.
        dispose()
        super.onCleared()
    }
}
