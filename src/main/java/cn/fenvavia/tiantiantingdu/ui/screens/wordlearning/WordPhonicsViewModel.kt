/*
 * Keeps the selected letter and syllable of a word's phonics data and pages through words from the
 * same book that share that syllable's symbol. initAndLoad stores the data and book id once, then
 * selectSyllable and loadMore update the single UiState flow and call loadSameWords. loadSameWords
 * posts ten words per page and either replaces or extends the list. Only one request job is
 * tracked, and a reset cancels it before starting another. The request reads pageIndex from state,
 * so callers must update it before calling.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.core.audio.WordPlaybackCoordinator
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 字母/音节切换、同音词列表分页。
 */
class WordPhonicsViewModel : ViewModel() {

    /**
     * currentLetterIndex and currentSyllableIndex index into letterSplitDataList and that letter's
     * phonicsSplitDataList. pageIndex counts from 1. hasMore starts true so the first loadMore is
     * allowed.
     */
    data class UiState(
        val currentLetterIndex: Int = 0,
        val currentSyllableIndex: Int = 0,
        val samePhonicsWords: List<PhonicsWordItem> = emptyList(),
        val pageIndex: Int = 1,
        val totalPage: Int = 0,
        val isLoading: Boolean = false,
        val hasMore: Boolean = true,
        val currentLearningIndex: Int = -1,
        val currentSymbol: String = ""
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var phonicsData: WordPhonicsData? = null
    private var bookId: Int = 1
    private var loadJob: Job? = null

    fun initAndLoad(data: WordPhonicsData?, bid: Int) {
        // Only the first call with non-null data takes effect; passing null leaves the guard open
        // for a later call.
        if (phonicsData != null) return
        phonicsData = data
        bookId = if (bid > 0) bid else 1
        loadSameWords(resetPage = true)
    }

    /**
     * Returns null when the data, either list, or either index is missing or out of range, and
     * loadSameWords then sends nothing.
     */
    private fun currentPhonics(): PhonicsLetterItem? {
        val data = phonicsData ?: return null
        val letters = data.letterSplitDataList ?: return null
        val letter = letters.getOrNull(_state.value.currentLetterIndex) ?: return null
        return letter.phonicsSplitDataList?.getOrNull(_state.value.currentSyllableIndex)
    }

    /**
     * The words request is built from the indices through currentPhonics, not from phonics, which
     * here supplies only the audio, so both must refer to the same syllable.
     */
    fun selectSyllable(letterIdx: Int, syllableIdx: Int, phonics: PhonicsLetterItem) {
        _state.value = _state.value.copy(
            currentLetterIndex = letterIdx,
            currentSyllableIndex = syllableIdx,
            pageIndex = 1,
            hasMore = true
        )
        // 播放音标
        val audioUrl = phonics.letterSymbolFile
        if (!audioUrl.isNullOrEmpty()) {
            WordPlaybackCoordinator.playIpa(audioUrl)
        }
        loadSameWords(resetPage = true)
    }

    fun setCurrentLearning(idx: Int) {
        _state.value = _state.value.copy(currentLearningIndex = idx)
    }

    fun loadMore() {
        if (_state.value.isLoading || !_state.value.hasMore) return
        // The page is raised before loading; if that request fails, the else branch lowers it
        // again, so page 3 falls back to 2.
        _state.value = _state.value.copy(pageIndex = _state.value.pageIndex + 1)
        loadSameWords(false)
    }

    private fun loadSameWords(resetPage: Boolean) {
        // A reset replaces any running request; a later-page call made while loading returns
        // without sending one.
        if (resetPage) {
            loadJob?.cancel()
            // Clearing the flag lets the guard below pass even though the cancelled job never
            // reached its own reset of isLoading.
            _state.value = _state.value.copy(isLoading = false)
        }
        if (_state.value.isLoading) return

        val cp = currentPhonics() ?: return
        // SearchLetter 优先取 searchWordsLetter，其次 wordsLetter
        val symbol = cp.letterSymbolShow ?: cp.letterSymbol ?: ""
        val wordsLetter = cp.searchWordsLetter ?: cp.wordsLetter ?: ""
        // With no symbol it returns before the old list is cleared or isLoading is set.
        if (symbol.isEmpty()) return

        if (resetPage) {
            _state.value = _state.value.copy(
                samePhonicsWords = emptyList(),
                pageIndex = 1,
                hasMore = true,
                currentSymbol = symbol
            )
        }

        _state.value = _state.value.copy(isLoading = true)

        loadJob = viewModelScope.launch {
            val typed = runCatching {
                val type = object : TypeToken<SameBookWordsResp>() {}.type
                val reqBody = mapOf(
                    "item" to mapOf(
                        "fk_book__id" to bookId,
                        "SearchText" to symbol,
                        "SearchLetter" to wordsLetter
                    ),
                    "PageIndex" to _state.value.pageIndex,
                    "PageSize" to 10
                )
                ApiClient.post<SameBookWordsResp>("/book_unit_word/GetSameBookWords", reqBody, type)
            }.getOrNull()
            // Throws if a reset cancelled this job meanwhile, so a stale response never overwrites
            // the newer syllable's list.
            ensureActive()
            // A failed call or a response of another type yields null; the list is kept, loading is
            // cleared and a failed later page is not counted.
            val resp = typed?.data as? SameBookWordsResp
            if (resp != null) {
                val newWords = resp.Data ?: emptyList()
                val allWords = if (resetPage) newWords else _state.value.samePhonicsWords + newWords
                _state.value = _state.value.copy(
                    samePhonicsWords = allWords,
                    totalPage = resp.TotalPage ?: 0,
                    isLoading = false,
                    hasMore = _state.value.pageIndex < (resp.TotalPage ?: 0)
                )
            } else {
                _state.value = _state.value.copy(
                    isLoading = false,
                    pageIndex = if (resetPage) _state.value.pageIndex else _state.value.pageIndex - 1
                )
            }
        }
    }
}
