/*
 * Keeps an in-memory map of chapter playback progress, per book, that the UI observes as a
 * StateFlow. The map is filled by fetching a whole book's records from the server, and one
 * chapter's entry is updated after its progress upload succeeds. Every write builds a new copy of
 * the map and swaps it in with a compare-and-set retry loop, so concurrent writers do not drop
 * each other's changes. The query helpers only read the current snapshot. Watch-duration reports
 * go to LocalChapterWatchStore and the server but never touch the map.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import cn.fenvavia.tiantiantingdu.data.model.EmptyResponse
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.data.net.ApiResponseTyped
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 章节播放进度：
 *  - fetchBatch   拉取整本书的进度
 *  - upsertProgress  上报进度并更新本地 cache
 *  - cache 用 StateFlow 驱动 UI 重组
 *  - 退出登录时调 clearOnSignOut() 清空
 */
object ChapterProgressStore {
    /** 完成阈值（99.9%） */
    const val FINISHED_PCT = 99.9

    /** bookGuid -> (chapterGuid -> ChapterProgress) */
    private val _progressMap = MutableStateFlow<Map<String, Map<String, ChapterProgress>>>(emptyMap())
    /**
     * Each value is a snapshot that is replaced as a whole and never mutated, so collectors see a
     * change exactly when a new map instance is set.
     */
    val progressMap: StateFlow<Map<String, Map<String, ChapterProgress>>> = _progressMap.asStateFlow()

    /** 脱离调用方生命周期的上报作用域，单个任务失败不影响其它任务 */
    private val reportScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Fire-and-forget: returns at once, and the caller never learns whether the upload or the
     * cache update happened.
     */
    fun upsertProgressDetached(bookGuid: String, chapterGuid: String, progressSeconds: Int, durationSeconds: Int) {
        reportScope.launch {
            upsertProgress(bookGuid, chapterGuid, progressSeconds, durationSeconds)
        }
    }

    /** 先记入本地观看时长，再在后台上报 */
    fun reportWatchDurationDetached(
        bookGuid: String,
        chapterGuid: String,
        durationSeconds: Int,
        bookName: String,
        chapterName: String,
        coverPic: String,
    ) {
        // Zero or negative durations are neither stored locally nor launched.
        if (durationSeconds <= 0) return
        // The local record is written synchronously before the launch, so it exists even if the
        // upload later fails.
        LocalChapterWatchStore.add(chapterGuid, durationSeconds, bookGuid, chapterName, bookName, coverPic)
        reportScope.launch {
            reportWatchDuration(bookGuid, chapterGuid, durationSeconds, bookName, chapterName, coverPic)
        }
    }

    /** 拉整本进度，覆盖本地 cache 中该书的记录 */
    suspend fun fetchBatch(bookGuid: String, contentType: String = "animation") {
        // An empty guid skips the request and leaves the cache untouched.
        if (bookGuid.isEmpty()) return
        // Any exception is swallowed, and the book's previous cache entry stays as it was.
        runCatching {
            val type = object : TypeToken<List<ChapterProgressDTO>>() {}.type
            val resp: ApiResponseTyped<List<ChapterProgressDTO>> = ApiClient.post(
                path = "/user_course_record/GetBatchByBook",
                body = mapOf(
                    "fk_course__guid" to bookGuid,
                    "content_type" to contentType,
                ),
                type = type,
            )
            // Null data becomes an empty list, which still replaces the book with an empty map and
            // clears its old entries.
            val list = resp.data ?: emptyList()
            val bookProgress = LinkedHashMap<String, ChapterProgress>()
            list.forEach { dto ->
                val guid = dto.fk_lesson__guid ?: return@forEach
                bookProgress[guid] = ChapterProgress(
                    seconds = dto.progress_seconds ?: 0,
                    pct = dto.last_position_pct ?: 0.0,
                    isFinished = dto.is_finished ?: false,
                    lastPlayedAt = dto.last_played_at ?: "",
                )
            }
            // Each retry re-reads the latest snapshot, so books written by other callers in
            // between are kept; only this book's entry is replaced.
            while (true) {
                val m = _progressMap.value
                val newM = m.toMutableMap().apply {
                    this[bookGuid] = bookProgress
                }
                if (_progressMap.compareAndSet(m, newM)) break
            }
        }
    }

    /** 对外查询 */
    fun progress(bookGuid: String, chapterGuid: String): ChapterProgress? =
        _progressMap.value[bookGuid]?.get(chapterGuid)

    /** 这本书是否有 ≥1 章有学习记录 */
    fun hasAnyProgress(bookGuid: String): Boolean {
        val book = _progressMap.value[bookGuid] ?: return false
        // A book whose entries are all zero and unfinished counts as having no progress.
        return book.any { it.value.isFinished || it.value.seconds > 0 || it.value.pct > 0 }
    }

    /** 返回最近学到的、未完成的章节 guid（按 lastPlayedAt 降序取第一个） */
    fun resumeChapterGuid(bookGuid: String): String? {
        val book = _progressMap.value[bookGuid] ?: return null
        // Chapters with a positive pct but zero seconds are skipped. lastPlayedAt is compared as
        // plain text, which matches time order for the yyyy-MM-dd HH:mm:ss form, and empty strings
        // rank lowest.
        return book.entries
            .filter { !it.value.isFinished && it.value.seconds > 0 }
            .maxByOrNull { it.value.lastPlayedAt }
            ?.key
    }

    /**
     * Accepts a snapshot from progressMap so the state matches the value a collector received.
     * Finished is checked first: pct 99.95 with isFinished false still gives Finished, and an
     * entry with 0 seconds and 0 pct gives Untouched.
     */
    fun state(bookGuid: String, chapterGuid: String, map: Map<String, Map<String, ChapterProgress>> = _progressMap.value): ChapterProgressState {
        val p = map[bookGuid]?.get(chapterGuid) ?: return ChapterProgressState.Untouched
        if (p.isFinished || p.pct >= FINISHED_PCT) return ChapterProgressState.Finished
        if (p.seconds > 0 || p.pct > 0) return ChapterProgressState.InProgress(p.pct, p.seconds)
        return ChapterProgressState.Untouched
    }

    /** 上报观看时长，失败时静默忽略 */
    suspend fun reportWatchDuration(
        bookGuid: String,
        chapterGuid: String,
        durationSeconds: Int,
        bookName: String,
        chapterName: String,
        coverPic: String,
    ) {
        if (durationSeconds <= 0) return
        // Failures are ignored, and the cache never changes here.
        runCatching {
            val type = object : TypeToken<EmptyResponse>() {}.type
            ApiClient.post<EmptyResponse>(
                path = "/WatchRecord/ReportWatchDuration",
                body = mapOf(
                    "BookGuid" to bookGuid,
                    "ChapterGuid" to chapterGuid,
                    "Duration" to durationSeconds,
                    "BookName" to bookName,
                    "ChapterName" to chapterName,
                    "CoverPic" to coverPic,
                ),
                type = type,
            )
        }
    }

    /**
     * 上报章节进度。duration 用来算百分比；
     * duration 未知（≤0）时百分比记为 0，仍然上报。
     */
    suspend fun upsertProgress(bookGuid: String, chapterGuid: String, progressSeconds: Int, durationSeconds: Int) {
        if (bookGuid.isEmpty() || chapterGuid.isEmpty()) return
        // Nonpositive progress is neither sent nor cached, so it cannot overwrite a saved position
        // with 0.
        if (progressSeconds <= 0) return

        // Example: 596 of 600 s gives 99.33, which is not finished. 600 of 600 gives 100, which is
        // finished. 700 of 600 is capped at 100.
        val pct = if (durationSeconds > 0) Math.min(100.0, progressSeconds.toDouble() / durationSeconds * 100.0) else 0.0
        val isFinished = pct >= FINISHED_PCT

        // If the post throws, the cache update below is skipped.
        runCatching {
            val type = object : TypeToken<EmptyResponse>() {}.type
            ApiClient.post<EmptyResponse>(
                path = "/user_course_record/Upsert",
                body = mapOf(
                    "fk_course__guid" to bookGuid,
                    "fk_lesson__guid" to chapterGuid,
                    "progress_seconds" to progressSeconds,
                    "duration_seconds" to durationSeconds,
                    "last_position_pct" to pct,
                    "is_finished" to isFinished,
                    "content_type" to "animation",
                ),
                type = type,
            )
            // 上报成功后用本次提交的数据更新本地 cache
            val newProgress = ChapterProgress(progressSeconds, pct, isFinished, currentDateString())
            // Both the book map and the outer map are rebuilt from the latest snapshot, so a
            // concurrent fetchBatch or another chapter's upsert is not lost.
            while (true) {
                val m = _progressMap.value
                val bookProgress = m[bookGuid] ?: emptyMap()
                val newBook = bookProgress.toMutableMap().apply {
                    this[chapterGuid] = newProgress
                }
                val newM = m.toMutableMap().apply {
                    this[bookGuid] = newBook
                }
                if (_progressMap.compareAndSet(m, newM)) break
            }
        }
    }

    /** 退出登录时调用 */
    fun clearOnSignOut() {
        _progressMap.value = emptyMap()
    }

    private fun currentDateString(): String {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe and
        // this runs on IO threads. Locale.US keeps the digits ASCII so that string comparison in
        // resumeChapterGuid holds.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return fmt.format(Date())
    }
}
