/*
 * Loads the recommend tab's daily video and sentence into one `RecommendUiState` flow and keeps
 * the sentence's follow count current. `fetchDailyContent` shows a cached payload at once and then
 * refreshes quietly. Without a cache, or on a forced refresh, it shows Loading first.
 * `fetchFromNetwork` maps each payload through `apply` and saves it to `DailyRecommendCache`.
 * Every update replaces `_state` with a copy of its current value.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.data.DailyRecommendRepository
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 阅读-推荐 Tab 的 ViewModel，职责：
 *  1. 跟读评分成功/发表后修改 [RecommendUiState.quoteFollowCount]。
 *  2. 每日内容（长难句+视频）的加载、缓存、错误状态管理。
 */
class RecommendTabViewModel : ViewModel() {

    private val _state = MutableStateFlow(RecommendUiState())
    val state: StateFlow<RecommendUiState> = _state.asStateFlow()

    /** 防重入标志：正在拉取网络时设为 true，避免缓存已展示又立即并发拉取 */
    private var isFetching = false

    // ─── 每日内容加载 ──────────────────────────────────────────────────────

    fun fetchDailyContent(forceRefresh: Boolean = false) {
        // With a cache, `apply` sets `quoteState` to Ready or Error, never Loading. So a failed
        // background refresh (`showLoading` false) leaves the cached content on screen.
        if (!forceRefresh) {
            DailyRecommendCache.load()?.let { entry ->
                apply(entry.payload)
                viewModelScope.launch { fetchFromNetwork(showLoading = false) }
                return
            }
        }
        // 首次/强制刷新：无缓存才显示 Loading
        _state.value = _state.value.copy(
            videoState = VideoState.Loading,
            quoteState = QuoteState.Loading
        )
        viewModelScope.launch { fetchFromNetwork(showLoading = true) }
    }

    private suspend fun fetchFromNetwork(showLoading: Boolean) {
        // A call made while a fetch is in flight returns at once. Loading states already set by
        // `fetchDailyContent` are then resolved only by the running fetch.
        if (isFetching) return
        isFetching = true
        try {
            val payload = DailyRecommendRepository.getToday()
            if (payload != null) {
                apply(payload)
                // The payload is saved after `apply`, so the cache holds what is now shown.
                DailyRecommendCache.save(payload)
            } else {
                // Error states are set only when nothing is shown yet: a forced load, or a screen
                // still in Loading. A quiet refresh that returns null keeps the cached view.
                if (showLoading || _state.value.quoteState == QuoteState.Loading) {
                    // 返回 null 可能是接口失败或业务层空
                    _state.value = _state.value.copy(
                        videoState = VideoState.Empty,
                        quoteState = QuoteState.Error
                    )
                }
            }
        } catch (e: Exception) {
            // An exception first falls back to any cached entry, even an expired one. Only with no
            // cache at all are both states set to Error.
            if (showLoading || _state.value.quoteState == QuoteState.Loading) {
                // 强刷失败兜底到之前的缓存
                DailyRecommendCache.load(acceptExpired = true)?.let { entry ->
                    apply(entry.payload)
                    ToastManager.show("已显示缓存内容")
                } ?: run {
                    _state.value = _state.value.copy(
                        videoState = VideoState.Error,
                        quoteState = QuoteState.Error
                    )
                    ToastManager.error("加载失败，请稍后重试")
                }
            }
        } finally {
            // Cleared in `finally` so that an exception cannot block later fetches.
            isFetching = false
        }
    }

    /**
     * Builds the new state from one snapshot and publishes it once at the end. A missing video or
     * an empty URL gives Empty, and earlier video fields stay as they were. A missing sentence
     * gives Error.
     */
    private fun apply(payload: DailyRecommendPayload) {
        var newState = _state.value

        // 视频
        payload.wordVideo?.let { wv ->
            val url = wv.videoUrl
            if (url.isNullOrEmpty()) {
                newState = newState.copy(videoState = VideoState.Empty)
            } else {
                newState = newState.copy(
                    videoState = VideoState.Ready,
                    videoUrl = url,
                    videoCoverUrl = wv.videoPosterUrl.orEmpty(),
                    videoWord = wv.word.orEmpty(),
                    videoTranslation = wv.translation.orEmpty(),
                    videoSymbolUs = wv.symbolUs.orEmpty()
                )
            }
        } ?: run {
            newState = newState.copy(videoState = VideoState.Empty)
        }

        // 句子
        payload.sentence?.let { s ->
            val (day, myear) = formatDateParts(payload.recommendDate)
            newState = newState.copy(
                quoteState = QuoteState.Ready,
                quoteEn = s.enText.orEmpty(),
                quoteCn = s.cnText.orEmpty(),
                quoteTag = s.tag.orEmpty(),
                quoteFollowCount = s.followCount ?: 0,
                quoteBgUrl = s.bgUrl.orEmpty(),
                quoteAudioUrl = s.audioUrl.orEmpty(),
                quoteGuid = s.guid.orEmpty(),
                quoteRecommendDate = payload.recommendDate.orEmpty(),
                quoteDay = day,
                quoteMonth = myear
            )
        } ?: run {
            newState = newState.copy(quoteState = QuoteState.Error)
        }

        _state.value = newState
    }

    private val monthNames = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    )

    /** 从 "YYYY-MM-DD" 解析出 (日数字补零, "MMM.YYYY") */
    private fun formatDateParts(dateStr: String?): Pair<String, String> {
        // Example: "YYYY-03-7" gives month 3, which is "Mar", and day "07", so the result is
        // ("07", "Mar.YYYY"). A bad month, or a count of parts other than three, gives ("--",
        // "--").
        if (dateStr == null) return "--" to "--"
        val parts = dateStr.split("-")
        if (parts.size != 3) return "--" to "--"
        val month = parts[1].toIntOrNull() ?: return "--" to "--"
        if (month !in 1..12) return "--" to "--"
        // A day that is not a number becomes "00" while the month is still used. The year part is
        // not checked.
        val day = parts[2].toIntOrNull()?.toString()?.padStart(2, '0') ?: "00"
        val monthStr = monthNames[month - 1]
        return day to "$monthStr.${parts[0]}"
    }

    // ─── 跟读评分 / 发表后的计数更新 ─────────────────────────────────────

    /**
     * 跟读评分成功后调用：
     *  1. 乐观更新本地 followCount+1
     *  2. 弹 success Toast
     *  3. 把新 followCount 回写到 DailyRecommendCache
     *  4. 调接口同步到服务端
     */
    fun handleFollowScoreComplete(score: Int) {
        // The count is raised locally before the server call and is not rolled back if that call
        // fails.
        _state.value = _state.value.copy(
            quoteFollowCount = updatedDailyFollowCount(
                current = _state.value.quoteFollowCount,
                event = DailyFollowCountEvent.ScoreCompleted
            )
        )
        ToastManager.success("得分 $score 分")
        // Only today's cache is rewritten, because load() is called without acceptExpired.
        rewriteCacheFollowCount()
        // 同步后端
        val guid = _state.value.quoteGuid
        if (guid.isNotEmpty()) {
            // When the state has no recommend date, the cache's business date is used instead.
            val date = _state.value.quoteRecommendDate.ifEmpty { DailyRecommendCache.shanghaiBusinessDate }
            viewModelScope.launch {
                // Runs only when a guid is known; its result is not read.
                DailyRecommendRepository.incrementFollowCount(guid, date)
            }
        }
    }

    /** 发表成功后调用 */
    fun handleFollowPublished() {
        // `Published` returns the same count, so this only writes back an equal value.
        _state.value = _state.value.copy(
            quoteFollowCount = updatedDailyFollowCount(
                current = _state.value.quoteFollowCount,
                event = DailyFollowCountEvent.Published
            )
        )
    }

    /** 把当前内存 followCount 覆盖回缓存；若缓存已删除则不动作 */
    private fun rewriteCacheFollowCount() {
        // A missing cache entry means nothing is written. If the payload has no sentence, it is
        // saved unchanged.
        val entry = DailyRecommendCache.load() ?: return
        val updated = entry.payload.copy(
            sentence = entry.payload.sentence?.copy(followCount = _state.value.quoteFollowCount)
        )
        DailyRecommendCache.save(updated)
    }
}
