/*
 * Holds the search screen's state as read-only StateFlows and runs keyword searches against the
 * backend. Typing is debounced by 300 ms before performSearch posts the trimmed keyword. Each
 * search, clear or blank input bumps a shared sequence counter, so only the newest response
 * updates the results, error and loading flags. Each search also moves its keyword to the front of
 * a ten-entry history, which is stored in SharedPreferences as one joined string. Hot keywords
 * load on their own, and three expansion flags are looked up by section title.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.data.net.ApiResponseTyped
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SearchViewModel : ViewModel() {

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _searched = MutableStateFlow(false)
    val searched: StateFlow<Boolean> = _searched.asStateFlow()

    private val _hasError = MutableStateFlow(false)
    val hasError: StateFlow<Boolean> = _hasError.asStateFlow()

    private val _historyList = MutableStateFlow<List<String>>(emptyList())
    val historyList: StateFlow<List<String>> = _historyList.asStateFlow()

    private val _hotList = MutableStateFlow<List<String>>(emptyList())
    val hotList: StateFlow<List<String>> = _hotList.asStateFlow()

    private val _results = MutableStateFlow(SearchResults())
    val results: StateFlow<SearchResults> = _results.asStateFlow()

    private val _animationExpanded = MutableStateFlow(false)
    val animationExpanded: StateFlow<Boolean> = _animationExpanded.asStateFlow()

    private val _listenReadExpanded = MutableStateFlow(false)
    val listenReadExpanded: StateFlow<Boolean> = _listenReadExpanded.asStateFlow()

    private val _courseExpanded = MutableStateFlow(false)
    val courseExpanded: StateFlow<Boolean> = _courseExpanded.asStateFlow()

    /**
     * Computed from the current results on every read; as a plain property rather than a flow, it
     * emits nothing when results change.
     */
    val hasResult: Boolean
        get() = _results.value.animation.isNotEmpty() ||
            _results.value.listenRead.isNotEmpty() ||
            _results.value.course.isNotEmpty()

    // Incremented per request so that stale responses are ignored
    private var requestSeq = 0
    private var inputDebounceJob: Job? = null

    private val prefs by lazy {
        TianTianTingDuApp.instance.getSharedPreferences(PREFS, 0)
    }

    fun onKeywordChange(newValue: String) {
        _keyword.value = newValue
        // Cancelling before the blank check means clearing the field also drops a search that was
        // about to start.
        inputDebounceJob?.cancel()
        if (newValue.trim().isEmpty()) {
            _results.value = SearchResults()
            _searched.value = false
            _hasError.value = false
            _isLoading.value = false
            // Bumping the counter makes any in-flight response fail its seq check, so it cannot
            // repopulate results after the field was emptied.
            requestSeq++
            return
        }
        inputDebounceJob = viewModelScope.launch {
            // Each keystroke restarts this wait, so a search runs only once input pauses; for
            // example, three letters typed 100 ms apart trigger one search 300 ms after the last.
            delay(300)
            performSearch()
        }
    }

    fun clearKeyword() {
        _keyword.value = ""
        _searched.value = false
        _results.value = SearchResults()
        requestSeq++
        _isLoading.value = false
    }

    fun setKeywordAndSearch(word: String) {
        _keyword.value = word
        // Searches at once, without the debounce delay.
        performSearch()
    }

    fun performSearch() {
        val trimmed = _keyword.value.trim()
        if (trimmed.isEmpty()) return

        // The history is saved before the request, so a keyword is recorded even if the search
        // fails.
        saveHistory(trimmed)

        _isLoading.value = true
        _hasError.value = false
        _searched.value = true

        // Captures this request's number; the callbacks compare it with requestSeq to tell whether
        // a newer search or a clear has happened since.
        val seq = ++requestSeq

        viewModelScope.launch {
            runCatching {
                val resp: ApiResponseTyped<SearchResultsRaw> = ApiClient.post(
                    "/content/Search",
                    mapOf("keyword" to trimmed),
                    object : TypeToken<SearchResultsRaw>() {}.type
                )
                resp
            }.onSuccess { resp ->
                if (seq != requestSeq) return@launch
                val d = resp.data
                // A null payload leaves the previous results in place; null category lists become
                // empty lists.
                if (d != null) {
                    _results.value = SearchResults(
                        animation = d.animation?.list ?: emptyList(),
                        listenRead = d.listenRead?.list ?: emptyList(),
                        course = d.course?.list ?: emptyList()
                    )
                }
            }.onFailure {
                if (seq != requestSeq) return@launch
                _hasError.value = true
            }
            // Reached after both success and failure, but only the latest request clears loading,
            // so an older reply cannot hide a newer request's spinner.
            if (seq == requestSeq) _isLoading.value = false
        }
    }

    fun loadHotSearch() {
        viewModelScope.launch {
            runCatching {
                val resp: ApiResponseTyped<HotSearchRaw> = ApiClient.post(
                    "/content/GetHotSearch",
                    null,
                    object : TypeToken<HotSearchRaw>() {}.type
                )
                resp
            }.onSuccess { resp ->
                _hotList.value = (resp.data?.list ?: emptyList()).mapNotNull { it.keyword }
            }
        }
    }

    /**
     * Titles must match these exact strings; any other title reads as collapsed, and
     * toggleExpanded ignores it.
     */
    fun isExpanded(title: String): Boolean = when (title) {
        "动画" -> _animationExpanded.value
        "听读" -> _listenReadExpanded.value
        "课程" -> _courseExpanded.value
        else -> false
    }

    fun toggleExpanded(title: String) {
        when (title) {
            "动画" -> _animationExpanded.value = !_animationExpanded.value
            "听读" -> _listenReadExpanded.value = !_listenReadExpanded.value
            "课程" -> _courseExpanded.value = !_courseExpanded.value
        }
    }

    // History
    fun loadHistory() {
        // A missing key and an empty string both give an empty list; empty segments from the split
        // are filtered out.
        val raw = prefs.getString(HISTORY_KEY, null) ?: ""
        _historyList.value = if (raw.isEmpty()) emptyList()
        else raw.split(SEP).filter { it.isNotEmpty() }
    }

    private fun saveHistory(word: String) {
        var list = _historyList.value.toMutableList()
        // Removing any existing copy keeps entries unique and moves a repeated keyword to the
        // front; for example, searching "b" with history [a, b, c] gives [b, a, c].
        list.removeAll { it == word }
        list.add(0, word)
        if (list.size > 10) list = list.take(10).toMutableList()
        _historyList.value = list
        // apply() writes in the background, while the in-memory list is already updated.
        prefs.edit().putString(HISTORY_KEY, list.joinToString(SEP)).apply()
    }

    fun clearHistory() {
        prefs.edit().remove(HISTORY_KEY).apply()
        _historyList.value = emptyList()
    }

    companion object {
        private const val HISTORY_KEY = "SEARCH_HISTORY"
        private const val PREFS = "ttd_search"
        /**
         * History entries are joined with this control character and split on it in loadHistory.
         */
        private const val SEP = "\u0001"
    }
}
