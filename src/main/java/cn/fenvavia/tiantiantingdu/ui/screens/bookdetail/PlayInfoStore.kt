/*
 * Keeps process-wide playback state in one singleton. The chapter list, speed, loop mode and
 * playing flag are exposed as read-only StateFlows, while book identity and a single pending
 * resume position are plain volatile fields. Chapter navigation only works after setChapterList
 * has loaded chapters: the next and previous lookups find the current chapter with chapterIndex,
 * then choose a neighbour based on the loop mode. A position saved with saveResumePosition is
 * handed out once by consumeResumePosition for the matching guid and then cleared. clearOnSignOut
 * puts every field back to its starting value.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 播放信息的单例存储:章节列表、书籍信息、倍速、循环模式、播放状态与续播位置。
 * 通过 StateFlow 对外暴露只读状态。
 */
object PlayInfoStore {
    private val _chapterList = MutableStateFlow<List<PlayChapterItem>>(emptyList())
    val chapterList: StateFlow<List<PlayChapterItem>> = _chapterList.asStateFlow()

    @Volatile
    var bookGuid: String = ""

    @Volatile
    var bookTitle: String = ""

    @Volatile
    var bookCover: String = ""

    private val _speed = MutableStateFlow(1.0)
    val speed: StateFlow<Double> = _speed.asStateFlow()

    private val _loopMode = MutableStateFlow("none")
    val loopMode: StateFlow<String> = _loopMode.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /** 仅当前进程内暂存的续播位置(章节 guid → 秒),不持久化 */
    @Volatile
    private var resumeGuid: String = ""

    @Volatile
    private var resumeSeconds: Double = -1.0

    /**
     * nextSpeed steps through these values in order and wraps around; a current speed that is not
     * in the list falls back to 1.0.
     */
    private val speedOptions = listOf(0.5, 0.75, 1.0, 1.25, 1.5, 2.0)

    fun setIsPlaying(v: Boolean) { _isPlaying.value = v }

    fun saveResumePosition(guid: String, seconds: Double) {
        // An empty guid is ignored, so it never overwrites a position already saved for a real
        // chapter.
        if (guid.isEmpty()) return
        resumeGuid = guid
        resumeSeconds = seconds
    }

    /** 取出 guid 章暂存的续播秒数并清空;未命中返回 null(从头) */
    fun consumeResumePosition(guid: String): Double? {
        // A negative value marks that nothing is saved, so a matching guid alone does not return a
        // position.
        if (resumeGuid == guid && resumeSeconds >= 0.0) {
            val seconds = resumeSeconds
            resumeGuid = ""; resumeSeconds = -1.0
            return seconds
        }
        return null
    }

    fun nextSpeed() {
        val idx = speedOptions.indexOf(_speed.value)
        // For example, at 2.0 the index is 5, and (5+1)%6=0 gives 0.5; a value such as 1.1 is not
        // found, so the speed resets to 1.0.
        _speed.value = if (idx < 0) 1.0 else speedOptions[(idx + 1) % speedOptions.size]
    }

    fun nextLoopMode() {
        _loopMode.value = when (_loopMode.value) {
            "none" -> "single"
            "single" -> "list"
            else -> "none"
        }
    }

    fun setChapterList(items: List<PlayChapterItem>, bookGuid: String, bookTitle: String = "", bookCover: String = "") {
        _chapterList.value = items
        this.bookGuid = bookGuid
        this.bookTitle = bookTitle
        this.bookCover = bookCover
    }

    /** 定位当前章节索引;找不到返回 -1 */
    fun chapterIndex(guid: String): Int {
        val list = _chapterList.value
        var i = 0
        for (c in list) {
            if (c.guid == guid) return i
            i++
        }
        return -1
    }

    /** 下一章:单曲循环 / 列表循环 / 顺序播放 */
    fun nextChapterGuid(currentGuid: String): String? {
        val list = _chapterList.value
        var idx = chapterIndex(currentGuid)
        // If the current guid is unknown or the list is empty, null is returned whatever the loop
        // mode.
        if (list.isEmpty() || idx < 0) return null
        return when (_loopMode.value) {
            "single" -> list[idx].guid
            "list" -> list[(idx + 1) % list.size].guid
            else -> if (idx + 1 < list.size) list[idx + 1].guid else null
        }
    }

    /** 上一章 */
    fun previousChapterGuid(currentGuid: String): String? {
        val list = _chapterList.value
        var idx = chapterIndex(currentGuid)
        if (list.isEmpty() || idx < 0) return null
        return when (_loopMode.value) {
            "single" -> list[idx].guid
            "list" -> list[(idx - 1 + list.size) % list.size].guid
            else -> if (idx - 1 >= 0) list[idx - 1].guid else null
        }
    }

    /** 登出时清空所有播放相关状态 */
    fun clearOnSignOut() {
        _chapterList.value = emptyList()
        bookGuid = ""
        bookTitle = ""
        bookCover = ""
        _speed.value = 1.0
        _loopMode.value = "none"
        _isPlaying.value = false
        resumeGuid = ""; resumeSeconds = -1.0
    }
}
