/*
 * Loads a book's units from the server for a selection screen and starts learning a chosen unit.
 * fetchUnits posts the book id, maps each raw unit into a UnitSelectionItem and publishes the list
 * through units, while isLoading and errorMessage track the request. loadUnitAndStartLearning
 * fetches a first page of the unit's words, hands their guids to StudyStore and reports the first
 * guid, or null, through its callback. Both run in viewModelScope, so pending work is cancelled
 * when the view model is cleared.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitselection

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.core.StudyStore
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UnitSelectionViewModel : ViewModel() {

    private val _units = MutableStateFlow<List<UnitSelectionItem>>(emptyList())
    val units: StateFlow<List<UnitSelectionItem>> = _units.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    fun fetchUnits(bookId: Int) {
        // Non-positive ids are rejected before any request; isLoading is left untouched and units
        // keep their last value.
        if (bookId <= 0) {
            _errorMessage.value = "缺少教材ID"
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            // Clears any earlier error so a retry does not show a stale message.
            _errorMessage.value = null
            // runCatching turns network or parsing exceptions into a failed Result, so the code
            // still reaches the isLoading reset below.
            val result = runCatching {
                ApiClient.post<List<UnitRaw>>(
                    path = "/book_unit/GetUnitList",
                    body = mapOf("item" to mapOf("fk_book__id" to bookId)),
                    type = object : TypeToken<List<UnitRaw>>() {}.type
                )
            }
            result.onSuccess { typed ->
                val list = typed.data ?: emptyList()
                // Each field falls back through alternative keys: name uses name, then title, then
                // a 1-based label, so the third unnamed unit becomes 单元3; counts take the first
                // non-null field, else 0.
                _units.value = list.mapIndexed { index, it ->
                    UnitSelectionItem(
                        id = it.id ?: 0,
                        guid = it.guid ?: "",
                        name = it.name ?: it.title ?: "单元${index + 1}",
                        wordCount = it.sumWords ?: it.sumWordsCap ?: it.total_words ?: it.word_count ?: 0,
                        learnedCount = it.learnedWords ?: it.learnedWordsCap ?: it.learned_words ?: it.studied_words ?: 0
                    )
                }
            }.onFailure { e ->
                _errorMessage.value = "获取单元列表失败：${e.localizedMessage ?: e.message.orEmpty()}"
            }
            _isLoading.value = false
        }
    }

    /**
     * Requests only page 1 with size 5 in initial mode, so the queue holds just the words of that
     * first page; onReady runs once, on either path.
     */
    fun loadUnitAndStartLearning(bookId: Int, unit: UnitSelectionItem, onReady: (String?) -> Unit) {
        viewModelScope.launch {
            val result = runCatching {
                ApiClient.post<List<UnitWordRawForUnitSelection>>(
                    path = "/book_unit_word/GetWordList",
                    body = mapOf(
                        "loadMode" to "initial",
                        "PageSize" to 5,
                        "PageIndex" to 1,
                        "item" to mapOf("fk_book__id" to bookId, "fk_book_unit__id" to unit.id)
                    ),
                    type = object : TypeToken<List<UnitWordRawForUnitSelection>>() {}.type
                )
            }
            result.onSuccess { typed ->
                val items = typed.data ?: emptyList()
                if (items.isEmpty()) {
                    ToastManager.show("该单元暂无单词")
                    onReady(null)
                } else {
                    // Entries without a guid are dropped; if none has one, an empty queue is still
                    // loaded and onReady receives null.
                    val guids = items.mapNotNull { it.guid }
                    StudyStore.loadUnitQueue(guids, unit.name, bookId)
                    onReady(guids.firstOrNull())
                }
            }.onFailure {
                ToastManager.show("加载单词失败")
                onReady(null)
            }
        }
    }
}
