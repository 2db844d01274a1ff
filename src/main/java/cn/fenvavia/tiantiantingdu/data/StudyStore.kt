/*
 * Keeps the word-study queue in process memory: a list of word guids, a parallel queue of items
 * that get full data filled in by index, and a cursor over the guids. setQueue replaces everything
 * and resets the cursor to 0, while goNext and goPrevious move it only within the guid list.
 * clearOnSignOut restores the starting state.
 */
package cn.fenvavia.tiantiantingdu.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 学习单词队列的全局状态单例
 */
object StudyStore {

    private val _wordGuidList = MutableStateFlow<List<String>>(emptyList())
    val wordGuidList: StateFlow<List<String>> = _wordGuidList.asStateFlow()

    private val _wordQueue = MutableStateFlow<List<WordQueueItem>>(emptyList())
    val wordQueue: StateFlow<List<WordQueueItem>> = _wordQueue.asStateFlow()

    var currentWordIndex: Int = 0

    var studyMode: String = "unit"
        private set

    var bookId: String = ""
        private set

    fun loadUnitQueue(guids: List<String>, unitName: String, bookId: Int) {
        setQueue(guids, "unit", bookId.toString())
    }

    fun setQueue(guids: List<String>, mode: String, bookId: String) {
        _wordGuidList.value = guids
        studyMode = mode
        this.bookId = bookId
        currentWordIndex = 0
        _wordQueue.value = guids.map { WordQueueItem(it) }
    }

    /**
     * An out-of-range index is ignored; the list is copied and reassigned so the StateFlow emits a
     * new value.
     */
    fun updateWordWithFullData(index: Int, fullData: Map<String, Any>) {
        val list = _wordQueue.value.toMutableList()
        if (index in list.indices) {
            list[index] = list[index].copy(isFullLoaded = true, fullData = fullData)
            _wordQueue.value = list
        }
    }

    fun goNext(): Boolean {
        // With an empty list, size - 1 is -1, so this returns false.
        if (currentWordIndex < _wordGuidList.value.size - 1) {
            currentWordIndex++
            return true
        }
        return false
    }

    fun goPrevious(): Boolean {
        if (currentWordIndex > 0) {
            currentWordIndex--
            return true
        }
        return false
    }

    fun getCurrentWordGuid(): String? =
        _wordGuidList.value.getOrNull(currentWordIndex)

    fun clearOnSignOut() {
        _wordGuidList.value = emptyList()
        _wordQueue.value = emptyList()
        currentWordIndex = 0
        bookId = ""
        studyMode = "unit"
    }
}
