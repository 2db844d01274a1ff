/*
 * Holds one in-memory study session that several screens share. The word GUID queue, a matching
 * list of display briefs and the current index are exposed as StateFlows, while mode and book ID
 * are plain volatile fields. setQueue swaps in a whole session and resets the index to 0. The
 * index methods keep it inside the queue bounds, and clearOnSignOut restores the starting
 * defaults.
 */
package cn.fenvavia.tiantiantingdu.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 跨页面共享的「学习会话」：当前队列 + 当前 index + 当前队列元信息（模式 / 书 ID）。
 *
 * 词队列元素 = 单词 GUID。
 */
object StudyStore {
    /** 词队列（GUID 列表）。 */
    private val _wordGuidList = MutableStateFlow<List<String>>(emptyList())
    val wordGuidList: StateFlow<List<String>> = _wordGuidList.asStateFlow()

    /** 队列对应的单词快照呈现数据，随 [setQueue] 一并写入。 */
    private val _wordBriefList =
        MutableStateFlow<List<WordBrief>>(emptyList())
    /**
     * setQueue does not check that this list lines up with wordGuidList; it may be empty.
     */
    val wordBriefList: StateFlow<List<WordBrief>> = _wordBriefList.asStateFlow()

    private val _currentWordIndex = MutableStateFlow(0)
    val currentWordIndex: StateFlow<Int> = _currentWordIndex.asStateFlow()

    /** 学习模式 = 队列类型，默认 "unit"。 */
    @Volatile
    var studyMode: String = "unit"
        private set

    /** 当前队列所属 book ID。 */
    @Volatile
    var bookId: String = ""
        private set

    /** 单词快照呈现模型。 */
    data class WordBrief(
        val guid: String,
        val name: String,
        val phonetic: String,
        val translation: String,
    )

    fun loadUnitQueue(
        guids: List<String>,
        unitName: String,
        bookId: Int,
        briefs: List<WordBrief> = emptyList(),
    ) {
        /**
         * Mode is fixed to "unit" and the numeric book ID is stored as a string, e.g. 12 becomes
         * "12".
         */
        setQueue(guids, "unit", bookId.toString(), briefs)
    }

    /** 设置队列并把当前 index 归零。 */
    fun setQueue(
        guids: List<String>,
        mode: String,
        bookId: String,
        briefs: List<WordBrief> = emptyList(),
    ) {
        _wordGuidList.value = guids
        _wordBriefList.value = briefs
        this.studyMode = mode
        this.bookId = bookId
        // Reset last, after both lists and the metadata are replaced, so the session starts at the
        // first word.
        _currentWordIndex.value = 0
    }

    fun setCurrentWordIndex(index: Int) {
        // Out-of-range values are ignored silently: with 3 words, index 3 or -1 leaves the index
        // unchanged.
        if (index in 0 until _wordGuidList.value.size) _currentWordIndex.value = index
    }

    fun goNext(): Boolean {
        // With an empty queue, size - 1 is -1, so 0 < -1 fails and false is returned. At the last
        // word it also returns false.
        if (_currentWordIndex.value < _wordGuidList.value.size - 1) {
            _currentWordIndex.value += 1
            return true
        }
        return false
    }

    fun goPrevious(): Boolean {
        // Returns false at index 0, so callers can tell that they are already at the start.
        if (_currentWordIndex.value > 0) {
            _currentWordIndex.value -= 1
            return true
        }
        return false
    }

    /** 便捷：当前 word GUID（越界返回 null）。 */
    fun getCurrentWordGuid(): String? =
        _wordGuidList.value.getOrNull(_currentWordIndex.value)

    /** 退出登录/清空时调用，避免下次登录看到上个账号的队列。 */
    fun clearOnSignOut() {
        // These are the same values the fields start with, so the next session looks like a fresh
        // launch.
        _wordGuidList.value = emptyList()
        _wordBriefList.value = emptyList()
        _currentWordIndex.value = 0
        bookId = ""
        studyMode = "unit"
    }
}
