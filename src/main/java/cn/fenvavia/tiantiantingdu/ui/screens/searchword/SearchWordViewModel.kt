/*
 * Drives a word lookup screen. Each keyword edit updates a state flow, and after an 800 ms pause
 * with no further edit, a POST to the word list endpoint fills the results. A request counter tags
 * each search so that only the latest reply writes results or clears the searching flag. History
 * is stored in SharedPreferences as Gson JSON, newest first, deduplicated by guid and capped at
 * 20. loadHistory must run before saveHistory, because saveHistory builds on the in-memory list
 * and would otherwise overwrite the stored entries.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.searchword

import android.content.SharedPreferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import cn.fenvavia.tiantiantingdu.data.net.ApiClient

import com.google.gson.Gson

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 单词查询 ViewModel
 * - 输入框 800ms 防抖后自动搜索
 * - 历史记录用 SharedPreferences 持久化（最多 20 条，按 guid 去重）
 */
class SearchWordViewModel : ViewModel() {
    private val gson = Gson()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    private val _results = MutableStateFlow<List<SearchWordItem>>(emptyList())
    val results: StateFlow<List<SearchWordItem>> = _results.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    private val _historyList = MutableStateFlow<List<SearchWordHistoryItem>>(emptyList())
    val historyList: StateFlow<List<SearchWordHistoryItem>> = _historyList.asStateFlow()

    private var inputDebounceJob: Job? = null
    /**
     * This counter is incremented by every search and every clear. A launched search keeps its own
     * copy and drops its reply if the counter has moved on, so search 3 finishing after search 4
     * started is ignored.
     */
    private var requestSeq = 0

    private val prefs: SharedPreferences by lazy {
        TianTianTingDuApp.instance
            .getSharedPreferences(PREFS, 0)
    }

    fun onKeywordChange(newValue: String) {
        _keyword.value = newValue
        inputDebounceJob?.cancel()
        // A blank or whitespace-only keyword cancels the pending search and bumps requestSeq, so
        // any reply still in flight is discarded.
        if (newValue.trim().isEmpty()) {
            requestSeq++
            _isSearching.value = false
            _results.value = emptyList()
            return
        }
        inputDebounceJob = viewModelScope.launch {
            // The next keystroke cancels this job above, so only an 800 ms pause in typing reaches
            // performSearch.
            delay(800)
            performSearch()
        }
    }

    fun clearKeyword() {
        _keyword.value = ""
        requestSeq++
        _isSearching.value = false
        _results.value = emptyList()
    }

    /**
     * This can also be called directly to search at once, skipping the delay.
     */
    fun performSearch() {
        val kw = _keyword.value.trim()
        if (kw.isEmpty()) return
        _isSearching.value = true
        val seq = ++requestSeq
        viewModelScope.launch {
            runCatching {
                ApiClient.post<List<SearchWordItem>>(
                    path = "/book_unit_word_detail/GetList",
                    body = mapOf("keyword" to kw),
                    type = object : com.google.gson.reflect.TypeToken<List<SearchWordItem>>() {}.type
                )
            }.onSuccess { resp ->
                if (seq != requestSeq) return@launch
                // A null data field is shown as no results.
                _results.value = resp.data ?: emptyList()
            }.onFailure {
                if (seq != requestSeq) return@launch
                _results.value = emptyList()
            }
            // Only the latest request clears the flag; an outdated one leaves it for the newer
            // request.
            if (seq == requestSeq) _isSearching.value = false
        }
    }

    fun loadHistory() {
        // A missing key and malformed JSON both yield an empty history.
        val json = prefs.getString(HISTORY_KEY, null) ?: ""
        _historyList.value = if (json.isEmpty()) emptyList()
        else {
            val type = object : com.google.gson.reflect.TypeToken<List<SearchWordHistoryItem>>() {}.type
            runCatching { gson.fromJson<List<SearchWordHistoryItem>>(json, type) }.getOrNull() ?: emptyList()
        }
    }

    fun saveHistory(item: SearchWordItem) {
        // Items without a non-empty guid are not recorded, since guid is the dedupe key.
        val guid = item.guid ?: return
        if (guid.isEmpty()) return
        val current = _historyList.value.toMutableList()
        // 去重：移除相同 guid
        current.removeAll { it.guid == guid }
        // 插入到首位
        current.add(0, SearchWordHistoryItem(
            guid = guid,
            name = item.name ?: "",
            translation = item.translation ?: "",
            symbolUs = item.symbol_us,
        ))
        // Because the new item sits at index 0, trimming drops the oldest entry; with 20 stored
        // and a new guid, the 21st is cut.
        val trimmed = if (current.size > MAX_HISTORY) current.take(MAX_HISTORY) else current
        _historyList.value = trimmed
        prefs.edit().putString(HISTORY_KEY, gson.toJson(trimmed)).apply()
    }

    fun clearHistory() {
        prefs.edit().remove(HISTORY_KEY).apply()
        _historyList.value = emptyList()
    }

    companion object {
        private const val HISTORY_KEY = "WORD_SEARCH_HISTORY"
        private const val MAX_HISTORY = 20
        private const val PREFS = "ttd_word_search"
    }
}
