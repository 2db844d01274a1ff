/*
 * Runs a paged word-matching game. load fetches the words, shuffles them and splits them into
 * pages, and loadPage turns one page into shuffled English and Chinese items that share a pairId
 * per word. tap drives selection, matches and wrong-pair flashes. Clearing a page advances to the
 * next after a toast delay; clearing the last page stops the timer and pops the route. All UI data
 * lives in one StateFlow, and the pending jobs are kept so onLeaveScreen can cancel them.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studygames

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WordMatchViewModel : ViewModel() {
    data class UiState(
        val pairCount: Int = 0,
        val englishItems: List<WordMatchItem> = emptyList(),
        val chineseItems: List<WordMatchItem> = emptyList(),
        val matchedIds: Set<Long> = emptySet(),
        val wrongIds: Set<Long> = emptySet(),
        val selectedItemId: Long? = null,
        val elapsedSeconds: Int = 0,
        val isLoading: Boolean = false,
        val totalPairCount: Int = 0,
        val clearedPairsBefore: Int = 0,
        val pageIndex: Int = 0,
        val pageCount: Int = 1
    ) {
        /**
         * matchedIds holds both item ids of every matched pair, so halving gives pairs: 6 ids
         * means 3 pairs.
         */
        val matchedCount: Int get() = matchedIds.size / 2
        val totalMatchedCount: Int get() = clearedPairsBefore + matchedCount
        /**
         * Example: 3 pairs cleared on earlier pages plus 2 on this page, out of 10 total, gives
         * 50; the guard returns 0 when nothing was loaded.
         */
        val progressPercent: Int get() = if (totalPairCount <= 0) 0 else (totalMatchedCount * 100) / totalPairCount
    }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var timerJob: Job? = null
    private var advanceJob: Job? = null
    private var backJob: Job? = null
    private var pages: List<List<StudyGameWord>> = emptyList()
    /**
     * Never reset, so item ids stay unique across pages and reloads and stale ids cannot collide
     * with new items.
     */
    private var idSeq = 0L
    /**
     * Ensures only one delayed pop is scheduled per load; load resets it.
     */
    private var backRequested = false

    fun onLeaveScreen() {
        // Stops the timer and any pending page advance or back navigation so none fire after
        // leaving the screen.
        timerJob?.cancel(); advanceJob?.cancel(); advanceJob = null; backJob?.cancel(); backJob = null
        ToastManager.clear()
    }

    /// 每页 4 个；若末页只会剩 1 个，则把最后 5 个拆成两页，每页至少2个
    private fun paginate(words: List<StudyGameWord>): List<List<StudyGameWord>> {
        val result = mutableListOf<List<StudyGameWord>>()
        var remaining = words
        // Trace with 9 words: 4 are taken, leaving 5; then left is 1, so the 5 split into pages of
        // 3 and 2, giving pages of 4, 3 and 2. With 8 words the pages are 4 and 4; an empty list
        // yields no pages.
        while (remaining.size > 4) {
            val left = remaining.size - 4
            if (left < 2) {
                // 拆成两页，每页 >= 2 个
                val half = remaining.size - 2
                result.add(remaining.take(half))
                result.add(remaining.takeLast(2))
                return result
            }
            result.add(remaining.take(4))
            remaining = remaining.drop(4)
        }
        if (remaining.isNotEmpty()) result.add(remaining)
        return result
    }

    fun load(detailGuids: List<String>) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)
            advanceJob?.cancel(); backJob?.cancel(); backRequested = false
            val words = StudyGameLoader.loadWords(detailGuids).shuffled()
            pages = paginate(words)
            _state.value = _state.value.copy(
                pairCount = 0,
                englishItems = emptyList(),
                chineseItems = emptyList(),
                matchedIds = emptySet(),
                wrongIds = emptySet(),
                selectedItemId = null,
                totalPairCount = words.size,
                clearedPairsBefore = 0,
                pageIndex = 0,
                pageCount = pages.size.coerceAtLeast(1),
                isLoading = false
            )
            loadPage(0)
            startTimer()
        }
    }

    private fun loadPage(index: Int) {
        val words = pages.getOrNull(index) ?: return
        val english = mutableListOf<WordMatchItem>()
        val chinese = mutableListOf<WordMatchItem>()
        // pairId is the index within the page, so it only identifies a pair among the current
        // page's items.
        words.forEachIndexed { pairId, word ->
            english.add(WordMatchItem(idSeq++, pairId, word.name, true, word.detailId, word.bookId))
            chinese.add(WordMatchItem(idSeq++, pairId, word.translation, false, word.detailId, word.bookId))
        }
        _state.value = _state.value.copy(
            pairCount = words.size,
            englishItems = english.shuffled(),
            chineseItems = chinese.shuffled(),
            matchedIds = emptySet(),
            wrongIds = emptySet(),
            selectedItemId = null,
            pageIndex = index
        )
    }

    fun tap(item: WordMatchItem) {
        val current = _state.value
        // Taps on already matched items are ignored.
        if (item.id in current.matchedIds) return

        val selectedId = current.selectedItemId
        if (selectedId == null) {
            _state.value = current.copy(selectedItemId = item.id)
            return
        }

        // Null when the selected id is not in the current lists; the selection is then dropped, as
        // it is when the same item is tapped twice.
        val selected = findItem(selectedId)
        if (selected == null || selected.id == item.id) {
            _state.value = current.copy(selectedItemId = null)
            return
        }

        // A second tap on the same side moves the selection instead of forming a pair.
        if (selected.isEnglish == item.isEnglish) {
            _state.value = current.copy(selectedItemId = item.id)
            return
        }

        if (selected.pairId == item.pairId) {
            val matched = current.matchedIds + selected.id + item.id
            _state.value = current.copy(matchedIds = matched, selectedItemId = null)
            viewModelScope.launch {
                StudyGameReporter.report(item.bookId, item.detailId, "u", true)
            }
            // The page is done once every item on both sides is matched.
            if (matched.size >= current.englishItems.size + current.chineseItems.size) {
                if (current.pageIndex + 1 < pages.size) {
                    ToastManager.success("即将进入下一页...")
                    advanceJob?.cancel()
                    advanceJob = viewModelScope.launch {
                        delay(TOAST_DURATION_MS)
                        // Reads fresh state after the delay, because current is stale by then.
                        _state.value = _state.value.copy(
                            clearedPairsBefore = _state.value.clearedPairsBefore + _state.value.matchedCount
                        )
                        loadPage(current.pageIndex + 1)
                    }
                } else {
                    ToastManager.success("恭喜你，已经全部答对了")
                    timerJob?.cancel()
                    if (!backRequested) {
                        backRequested = true
                        // Records the tab and its top entry so the pop after the delay only
                        // happens if no other navigation took place meanwhile.
                        val completedTab = Router.activeTab
                        // 标识完成时的栈顶，延迟后确认没被别的导航打断才 pop
                        val topAtCompletion = Router.stackFor(completedTab).lastOrNull()
                        backJob?.cancel()
                        backJob = viewModelScope.launch {
                            delay(TOAST_DURATION_MS)
                            if (Router.activeTab == completedTab && Router.stackFor(completedTab).lastOrNull() == topAtCompletion) Router.pop()
                        }
                    }
                }
            }
        } else {
            // Replaces wrongIds with just this pair, so only the latest wrong pair is highlighted.
            _state.value = current.copy(wrongIds = setOf(selected.id, item.id), selectedItemId = null)
            viewModelScope.launch {
                StudyGameReporter.report(item.bookId, item.detailId, "u", false)
            }
            viewModelScope.launch {
                // After 500 ms, clears the highlight and also any selection made during that time.
                delay(500)
                _state.value = _state.value.copy(wrongIds = emptySet(), selectedItemId = null)
            }
        }
    }

    /**
     * Searches English items first, then Chinese.
     */
    private fun findItem(id: Long): WordMatchItem? =
        _state.value.englishItems.find { it.id == id } ?: _state.value.chineseItems.find { it.id == id }

    private fun startTimer() {
        timerJob?.cancel()
        _state.value = _state.value.copy(elapsedSeconds = 0)
        timerJob = viewModelScope.launch {
            // Ticks once a second until cancelled by startTimer, the last-page completion,
            // onLeaveScreen or onCleared.
            while (true) {
                delay(1000)
                _state.value = _state.value.copy(elapsedSeconds = _state.value.elapsedSeconds + 1)
            }
        }
    }

    override fun onCleared() { timerJob?.cancel() }

    private companion object {
        /**
         * Wait used both before loading the next page and before popping the route.
         */
        const val TOAST_DURATION_MS = 1900L
    }
}
