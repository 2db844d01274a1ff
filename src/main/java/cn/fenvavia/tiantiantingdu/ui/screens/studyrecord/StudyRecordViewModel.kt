/*
 * Holds the state of a study-record screen for one book: six word lists from a single request, the
 * selected tab, a cover index and a selected word guid, all exposed as read-only StateFlows.
 * loadCategories posts the book id, de-duplicates each returned list and fills the private list
 * flows, and currentList mirrors whichever list the selected tab's flag picks. Switching tabs or
 * loading data selects the current list's first word once. A logout, or a call to
 * resetForPageExit, cancels any load and returns every flow to its initial value.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studyrecord

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class StudyRecordViewModel : ViewModel() {

  private val _isLoading = MutableStateFlow(false)
  val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

  private val _selectedTabIndex = MutableStateFlow(0)
  val selectedTabIndex: StateFlow<Int> = _selectedTabIndex.asStateFlow()

  private val _errorMessage = MutableStateFlow<String?>(null)
  val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

  private val _coverIndex = MutableStateFlow(0)
  val coverIndex: StateFlow<Int> = _coverIndex.asStateFlow()

  private val _selectedGuid = MutableStateFlow("")
  val selectedGuid: StateFlow<String> = _selectedGuid.asStateFlow()

  // --- 数据列表（来自接口）---
  private val _listHas = MutableStateFlow<List<StudyRecordWord>>(emptyList())       // 已学习
  private val _listOff = MutableStateFlow<List<StudyRecordWord>>(emptyList())       // 未学习
  private val _listIsunderstood = MutableStateFlow<List<StudyRecordWord>>(emptyList()) // 已掌握
  private val _listIsunderstoodOff = MutableStateFlow<List<StudyRecordWord>>(emptyList()) // 未掌握
  private val _listCollect = MutableStateFlow<List<StudyRecordWord>>(emptyList())   // 已收藏
  private val _listAll = MutableStateFlow<List<StudyRecordWord>>(emptyList())       // 字母正序（全部）

  /** Tab 定义：label + flag */
  val tabs: List<Pair<String, String>> = listOf(
    "已学习" to "1",
    "未学习" to "2",
    "已掌握" to "3",
    "未掌握" to "4",
    "已收藏" to "5",
    "字母正序" to "6",
  )

  /** 根据当前 tab 返回对应列表 */
  private val _currentList = MutableStateFlow<List<StudyRecordWord>>(emptyList())
  val currentList: StateFlow<List<StudyRecordWord>> = _currentList.asStateFlow()

  init {
    // 退出登录/无账号状态时，重置为默认初始态
    viewModelScope.launch {
      // The collection runs for the ViewModel's whole lifetime, and every false value runs a full
      // reset, including the first value if the user starts logged out.
      SessionManager.isLoggedIn.collect { loggedIn ->
        if (!loggedIn) resetForPageExit()
      }
    }
  }

  private fun computeCurrentList(): List<StudyRecordWord> {
    // An index outside tabs or an unknown flag falls back to listHas; for example, index 5 gives
    // flag "6" and so listAll.
    return when (tabs.getOrNull(_selectedTabIndex.value)?.second) {
      "1" -> _listHas.value
      "2" -> _listOff.value
      "3" -> _listIsunderstood.value
      "4" -> _listIsunderstoodOff.value
      "5" -> _listCollect.value
      "6" -> _listAll.value
      else -> _listHas.value
    }
  }

  fun switchTab(idx: Int) {
    if (idx !in tabs.indices) return
    _selectedTabIndex.value = idx
    // The flag is cleared before recomputing so that applyDefaultSelection picks the new tab's
    // first word. If that list is empty, the previous guid stays selected.
    isDefaultSelected = false
    _currentList.value = computeCurrentList()
    applyDefaultSelection()
  }

  fun setCoverIndex(idx: Int) {
    // Only 0, 1 and 2 are accepted; any other value is ignored and the current index is kept.
    if (idx in 0..2) _coverIndex.value = idx
  }

  fun selectWord(guid: String) {
    _selectedGuid.value = guid
  }

  /** 切换 tab 或数据加载后，默认选中当前列表第一项 */
  private var isDefaultSelected = false

  private fun applyDefaultSelection() {
    val list = _currentList.value
    // Selection happens at most once per tab switch or book reset, so a later reload of the same
    // tab does not override a word the user chose.
    if (list.isNotEmpty() && !isDefaultSelected) {
      _selectedGuid.value = list.first().detailGuid.orEmpty()
      isDefaultSelected = true
    }
  }

  /**
   * 加载学习记录
   *   params: { item: { fk_book__id: bookId } }
   *   url:    "/study_record_log/getLogPages"
   */
  private var loadJob: Job? = null
  private var loadedBookId: Int? = null

  fun loadCategories(bookId: Int, forceReload: Boolean = false) {
    if (bookId <= 0) {
      _isLoading.value = false
      return
    }
    // The load is skipped only for a book that already loaded with data. loadedBookId is set only
    // after a non-null response, so a failed load is retried on the next call, and forceReload
    // always refetches.
    if (!forceReload && loadedBookId != null && loadedBookId == bookId) {
      _isLoading.value = false
      return
    }

    // 切换教材：清空旧列表，避免跨教材残影
    if (loadedBookId != null && loadedBookId != bookId) {
      clearLists()
      loadedBookId = null
      isDefaultSelected = false
      _selectedGuid.value = ""
    }

    // Only the newest request may write the lists, so any earlier request still in flight is
    // cancelled.
    loadJob?.cancel()
    loadJob = viewModelScope.launch {
      _isLoading.value = true
      _errorMessage.value = null
      val result = runCatching {
        val type = object : TypeToken<StudyRecordLogResp>() {}.type
        val body: Map<String, Any?> = mapOf("item" to mapOf("fk_book__id" to bookId))
        ApiClient.post<StudyRecordLogResp>(path = "/study_record_log/getLogPages", body = body, type = type)
      }
      // runCatching also catches cancellation, so this check keeps a cancelled job from setting
      // the error or clearing the loading flag, which the newer job or the reset now owns.
      if (!isActive || result.exceptionOrNull() is CancellationException) return@launch
      result.onSuccess { resp ->
        val data = resp.data
        // A successful response with null data leaves the lists and loadedBookId unchanged and
        // shows no error.
        if (data != null) {
          _listHas.value = uniqueByDetailGuid(data.listHas)
          _listOff.value = uniqueByDetailGuid(data.listOff)
          _listIsunderstood.value = uniqueByDetailGuid(data.listIsunderstood)
          _listIsunderstoodOff.value = uniqueByDetailGuid(data.listIsunderstoodOff)
          _listCollect.value = uniqueByDetailGuid(data.listCollect)
          _listAll.value = uniqueByDetailGuid(data.listAll)
          loadedBookId = bookId
          _currentList.value = computeCurrentList()
          applyDefaultSelection()
        }
      }
      if (result.isFailure) _errorMessage.value = "加载失败,请检查网络后重试"
      _isLoading.value = false
    }
  }

  private fun clearLists() {
    _listHas.value = emptyList()
    _listOff.value = emptyList()
    _listIsunderstood.value = emptyList()
    _listIsunderstoodOff.value = emptyList()
    _listCollect.value = emptyList()
    _listAll.value = emptyList()
    _currentList.value = emptyList()
  }

  /** 离开页面时重置为初始态 */
  fun resetForPageExit() {
    // The job is cancelled first so that an in-flight response cannot refill the lists after they
    // are cleared below.
    loadJob?.cancel()
    loadJob = null
    loadedBookId = null

    isDefaultSelected = false
    _selectedGuid.value = ""

    _coverIndex.value = 0
    _selectedTabIndex.value = 0

    clearLists()

    _errorMessage.value = null
    _isLoading.value = false
  }

  /**
   * A null list gives an empty result. Entries whose guid is null or empty are dropped, the first
   * entry for each guid is kept and order is preserved: guids [a, b, a, ""] give [a, b].
   */
  private fun uniqueByDetailGuid(arr: List<StudyRecordWord>?): List<StudyRecordWord> {
    val seen = HashSet<String>()
    val out = ArrayList<StudyRecordWord>()
    (arr ?: emptyList()).forEach { w ->
      val guid = w.book_unit_word_detail?.guid.orEmpty()
      if (guid.isNotEmpty() && seen.add(guid)) out.add(w)
    }
    return out
  }
}
