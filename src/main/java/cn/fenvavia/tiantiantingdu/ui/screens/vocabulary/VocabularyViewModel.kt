/*
 * Keeps a paged vocabulary word list for the signed-in account, with multi-select deletion and a
 * remembered scroll position that is restored after a reset. A reset via prepareForReset reads the
 * page size and saved anchor from SharedPreferences, bumps a generation counter and clears the
 * list; loadWords then fetches pages and appends them without duplicate guids. Each response is
 * checked against a RequestIdentity snapshot, so a reply that arrives after a reset, token change
 * or page-size change is dropped. While an anchor is pending, maybeContinueRestoring keeps calling
 * loadWords until the target page is loaded, then emits scrollToGuid, which the UI acknowledges
 * through consumeScrollSignal.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.vocabulary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.model.EmptyResponse
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.data.net.ApiException
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VocabularyViewModel : ViewModel() {

    /**
     * Pages accumulate here in load order; each non-null guid appears at most once.
     */
    private val _wordList = MutableStateFlow<List<VocabWordModel>>(emptyList())
    val wordList: StateFlow<List<VocabWordModel>> = _wordList.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isManaging = MutableStateFlow(false)
    val isManaging: StateFlow<Boolean> = _isManaging.asStateFlow()

    private val _selectedGuids = MutableStateFlow<Set<String>>(emptySet())
    val selectedGuids: StateFlow<Set<String>> = _selectedGuids.asStateFlow()

    /**
     * Starts true so the first load can run; every reset sets it back to true.
     */
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _loadError = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = _loadError.asStateFlow()

    /**
     * Default only; prepareForReset replaces it from the stored per-account value or the current
     * session.
     */
    private val _pageSize = MutableStateFlow(10)
    val pageSize: StateFlow<Int> = _pageSize.asStateFlow()

    /** 滚动到指定 guid */
    private val _scrollToGuid = MutableStateFlow<String?>(null)
    /**
     * Set only by maybeContinueRestoring and cleared only by consumeScrollSignal with the same
     * guid.
     */
    val scrollToGuid: StateFlow<String?> = _scrollToGuid.asStateFlow()

    /**
     * While true, rememberLastVisible saves nothing, so positions seen while pages are loading for
     * a restore do not overwrite the saved anchor.
     */
    private val _isRestoring = MutableStateFlow(false)
    val isRestoring: StateFlow<Boolean> = _isRestoring.asStateFlow()

    /**
     * Incremented on every reset; any request started under an older value is ignored when it
     * completes.
     */
    private var loadGeneration: Long = 0L
    private var currentPage = 1

    /** 当前会话是否已恢复过位置 */
    private var hasRestoredThisSession = false
    /**
     * Token and account scope captured at the last reset; requests and saved positions must match
     * them.
     */
    private var activeToken: String = ""
    private var activeAccountScope: String? = null
    private var restoreAnchorGuid: String? = null
    private var restoreAnchorIndex: Int? = null
    /**
     * One-based page that must be loaded before the restore scroll can be attempted.
     */
    private var restoreTargetPage = 1

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private val prefs by lazy {
        TianTianTingDuApp.instance.getSharedPreferences(PREFS_NAME, 0)
    }

    fun loadWords(reset: Boolean = false) {
        if (reset) {
            prepareForReset()
        }

        if (!_hasMore.value) return
        // A reset bypasses the in-flight guard because the generation bump has already made the
        // older request stale.
        if (_isLoading.value && !reset) return

        val token = SessionManager.currentToken()
        // With no token nothing is requested and the loading flag stays unchanged.
        if (token.isBlank()) return

        val requestGeneration = loadGeneration
        val requestPage = currentPage
        val requestPageSize = _pageSize.value
        val requestScope = SessionManager.accountScope(token)
        val request = VocabularyPagingPolicy.RequestIdentity(
            generation = requestGeneration,
            token = token,
            accountScope = requestScope,
            pageSize = requestPageSize
        )
        _loadError.value = null
        _isLoading.value = true
        viewModelScope.launch {
            try {
                val resp = ApiClient.post<VocabPagedResponse>(
                    "/word_book_word/GetWordsPages",
                    mapOf("PageIndex" to requestPage, "PageSize" to requestPageSize),
                    object : TypeToken<VocabPagedResponse>() {}.type
                )
                // The session or page size may have changed while the call was suspended, so the
                // reply is checked again before any state is touched.
                if (!isCurrentRequest(request)) return@launch
                val response = VocabularyPagingPolicy.requireResponsePayload(resp.data)
                // The list may come either inside pager or at the top level; a missing list counts
                // as an empty page.
                val newItems = (response.pager?.data ?: response.data).orEmpty()
                val previousWords = if (reset) emptyList() else _wordList.value
                val existingGuids = previousWords.mapNotNull { it.guid }.toMutableSet()
                val distinctItems = buildList {
                    newItems.forEach { word ->
                        val guid = word.guid
                        // add returns false for a guid already seen, so duplicates are dropped
                        // both against earlier pages and within this page. For example, with [a,
                        // b] loaded and [b, c, null] returned, c and the null-guid word are
                        // appended. Words without a guid are always kept.
                        if (guid == null || existingGuids.add(guid)) {
                            add(word)
                        }
                    }
                }

                _wordList.value = previousWords + distinctItems

                val totalPage = response.totalPage ?: response.pager?.totalPage
                // Keeps the restore target within the reported total pages, so the restore cannot
                // wait for a page that does not exist.
                restoreTargetPage = VocabularyPagingPolicy.clampedTargetPage(restoreTargetPage, totalPage)

                val currentResponsePage = response.pageIndex ?: response.pager?.pageIndex ?: requestPage

                _hasMore.value = VocabularyPagingPolicy.hasMore(
                    requestPage = currentResponsePage,
                    totalPage = totalPage,
                    returnedCount = newItems.size,
                    requestPageSize = requestPageSize
                )
                // Advances from the requested page, not from the page index the server reported.
                currentPage = requestPage + 1
                // Cleared before maybeContinueRestoring so its follow-up loadWords(false) passes
                // the in-flight guard.
                _isLoading.value = false

                if (!hasRestoredThisSession) {
                    maybeContinueRestoring()
                }
            } catch (e: Throwable) {
                // A failure from a stale request must not clear the loading flag or error of the
                // newer request.
                if (!isCurrentRequest(request)) return@launch
                _isLoading.value = false
                _loadError.value = "加载失败，请稍后重试"
                println("[Vocabulary] 加载失败: $e")
            }
        }
    }

    private fun prepareForReset() {
        val previousToken = activeToken
        val token = SessionManager.currentToken()
        val accountScope = SessionManager.accountScope(token)
        activeToken = token
        activeAccountScope = accountScope

        // A scoped account uses its stored size; without a scope the current size is kept only if
        // the token has not changed, otherwise it falls back to 10.
        val pageSize = accountScope?.let { readInt(scopedKey(KEY_PAGE_SIZE, it)) }
        _pageSize.value = if (accountScope != null) {
            VocabularyPagingPolicy.normalizedPageSize(pageSize)
        } else {
            if (previousToken == token) {
                VocabularyPagingPolicy.normalizedPageSize(_pageSize.value)
            } else {
                10
            }
        }

        // Blank guids and negative indices are treated as no saved anchor.
        restoreAnchorGuid = accountScope
            ?.let { readString(scopedKey(KEY_LAST_GUID, it)) }
            ?.takeIf { it.isNotBlank() }
        restoreAnchorIndex = accountScope
            ?.let { readInt(scopedKey(KEY_LAST_INDEX, it)) }
            ?.takeIf { it >= 0 }
        val savedPage = accountScope?.let { readInt(scopedKey(KEY_LAST_PAGE, it)) }
        val savedPageSize = accountScope?.let { readInt(scopedKey(KEY_POSITION_PAGE_SIZE, it)) }
        restoreTargetPage = VocabularyPagingPolicy.restoreTargetPage(
            savedIndex = restoreAnchorIndex,
            savedPage = savedPage,
            storedPageSize = savedPageSize,
            activePageSize = _pageSize.value
        )

        loadGeneration += 1
        currentPage = 1
        _wordList.value = emptyList()
        _hasMore.value = true
        _loadError.value = null
        _isLoading.value = false
        // Without an anchor the restore counts as done at once; otherwise isRestoring stays true
        // until the scroll is acknowledged or abandoned.
        hasRestoredThisSession = restoreAnchorGuid == null
        _scrollToGuid.value = null
        _isRestoring.value = !hasRestoredThisSession
    }

    private fun isCurrentRequest(request: VocabularyPagingPolicy.RequestIdentity): Boolean {
        val token = SessionManager.currentToken()
        val accountScope = SessionManager.accountScope(token)
        // Besides the policy check against live values, the request must also match the snapshot
        // taken at the last reset.
        return VocabularyPagingPolicy.isCurrentRequest(
            request = request,
            generation = loadGeneration,
            token = token,
            accountScope = accountScope,
            pageSize = _pageSize.value
        ) && request.token == activeToken &&
                request.accountScope == activeAccountScope
    }

    /**
     * Each call loads one more page until the target page is passed or no pages remain. For
     * example, with restoreTargetPage 3, the load of page 3 sets currentPage to 4, and 4 > 3 ends
     * the paging.
     */
    private fun maybeContinueRestoring() {
        if (hasRestoredThisSession) return
        val anchor = restoreAnchorGuid
        if (anchor.isNullOrEmpty()) {
            hasRestoredThisSession = true
            _isRestoring.value = false
            return
        }
        if (currentPage > restoreTargetPage || !_hasMore.value) {
            hasRestoredThisSession = true
            val matchedGuid = _wordList.value.firstOrNull { it.guid == anchor }?.guid
            val fallbackGuid = VocabularyPagingPolicy.fallbackIndex(restoreAnchorIndex, _wordList.value.size)
                ?.let { _wordList.value.getOrNull(it)?.guid }
            // 优先按 guid 定位，找不到时退回到记录的下标
            val target = matchedGuid ?: fallbackGuid
            // When neither the guid nor the recorded index gives a word, the saved position is
            // removed so later sessions do not retry it.
            if (!target.isNullOrBlank()) {
                _scrollToGuid.value = target
            } else {
                clearRememberedPosition(activeAccountScope)
                _isRestoring.value = false
            }
            return
        }
        _isRestoring.value = true
        loadWords(false)
    }

    /**
     * Checking the guid keeps a stale acknowledgement from clearing a newer scroll signal.
     */
    fun consumeScrollSignal(expectedGuid: String) {
        if (_scrollToGuid.value != expectedGuid) return
        _scrollToGuid.value = null
        _isRestoring.value = false
    }

    fun rememberLastVisible(guid: String?) {
        if (_isRestoring.value) return
        if (guid.isNullOrEmpty()) return
        val token = SessionManager.currentToken()
        val accountScope = SessionManager.accountScope(token) ?: return
        if (token != activeToken || accountScope != activeAccountScope) return
        // Only words already in the list can be saved; an unknown guid is ignored.
        val index = _wordList.value.indexOfFirst { it.guid == guid }
        if (index < 0) return
        val pageSize = _pageSize.value
        val page = VocabularyPagingPolicy.pageForIndex(index, pageSize)
        // All four keys are written together, and the page size is stored with them so the page
        // can be recomputed if the size changes later.
        prefs.edit()
            .putString(scopedKey(KEY_LAST_GUID, accountScope), guid)
            .putInt(scopedKey(KEY_LAST_INDEX, accountScope), index)
            .putInt(scopedKey(KEY_LAST_PAGE, accountScope), page)
            .putInt(scopedKey(KEY_POSITION_PAGE_SIZE, accountScope), pageSize)
            .apply()
    }

    /**
     * Ignored in management mode, for sizes outside allowedPageSizes, or when the size is
     * unchanged.
     */
    fun selectPageSize(value: Int) {
        if (_isManaging.value) return
        if (value !in VocabularyPagingPolicy.allowedPageSizes || value == _pageSize.value) return

        val token = SessionManager.currentToken()
        val accountScope = SessionManager.accountScope(token)
        // If the session changed since the last reset, it only reloads and reads that account's
        // stored size instead of saving this value.
        if (token != activeToken || accountScope != activeAccountScope) {
            loadWords(reset = true)
            return
        }
        if (accountScope != null) {
            val anchorGuid = readString(scopedKey(KEY_LAST_GUID, accountScope))
            val liveIndex = anchorGuid
                ?.let { guid -> _wordList.value.indexOfFirst { it.guid == guid }.takeIf { it >= 0 } }
            // The anchor's live position in the list is preferred over the stored index.
            val anchorIndex = liveIndex
                ?: readInt(scopedKey(KEY_LAST_INDEX, accountScope))?.takeIf { it >= 0 }
            // The size is written before the reset because prepareForReset reads it back from
            // preferences for a scoped account.
            val editor = prefs.edit().putInt(scopedKey(KEY_PAGE_SIZE, accountScope), value)
            // The page is recomputed for the new size; a guid at index 25 gives page 3 with size
            // 10 and page 2 with size 20 (one-based).
            if (!anchorGuid.isNullOrBlank() && anchorIndex != null) {
                editor
                    .putInt(scopedKey(KEY_LAST_INDEX, accountScope), anchorIndex)
                    .putInt(
                        scopedKey(KEY_LAST_PAGE, accountScope),
                        VocabularyPagingPolicy.pageForIndex(anchorIndex, value)
                    )
                    .putInt(scopedKey(KEY_POSITION_PAGE_SIZE, accountScope), value)
            }
            editor.apply()
        }
        _pageSize.value = value
        loadWords(reset = true)
    }

    /**
     * Restarts from page 1 when nothing is loaded; otherwise it retries the next page with the
     * list kept.
     */
    fun retryLoad() {
        loadWords(reset = _wordList.value.isEmpty())
    }

    private fun scopedKey(prefix: String, accountScope: String): String {
        return VocabularyPagingPolicy.scopedKey(prefix, accountScope)
    }

    /**
     * contains is checked first because getInt always returns a value; any read failure, such as a
     * value stored under another type, yields null.
     */
    private fun readInt(key: String): Int? =
        try {
            if (prefs.contains(key)) prefs.getInt(key, 0) else null
        } catch (_: Throwable) {
            null
        }

    private fun readString(key: String): String? =
        try {
            prefs.getString(key, null)
        } catch (_: Throwable) {
            null
        }

    /**
     * The stored page size is kept; only the saved position is removed.
     */
    private fun clearRememberedPosition(accountScope: String?) {
        accountScope ?: return
        prefs.edit()
            .remove(scopedKey(KEY_LAST_GUID, accountScope))
            .remove(scopedKey(KEY_LAST_INDEX, accountScope))
            .remove(scopedKey(KEY_LAST_PAGE, accountScope))
            .remove(scopedKey(KEY_POSITION_PAGE_SIZE, accountScope))
            .apply()
    }

    fun toggleManaging() {
        _isManaging.value = !_isManaging.value
        // Leaving management mode clears the selection.
        if (!_isManaging.value) _selectedGuids.value = emptySet()
    }

    fun toggleSelect(guid: String) {
        val next = _selectedGuids.value.toMutableSet()
        if (next.contains(guid)) next.remove(guid) else next.add(guid)
        _selectedGuids.value = next
    }

    /**
     * The selected guids are captured before the call and sent as one comma-separated string; on
     * success the selection and management mode are cleared and the list reloads from page 1.
     */
    fun deleteSelected() {
        val ids = _selectedGuids.value
        if (ids.isEmpty()) return
        viewModelScope.launch {
            runCatching {
                ApiClient.post<EmptyResponse>(
                    "/word_book_word/Del",
                    mapOf("ids" to ids.joinToString(",")),
                    object : TypeToken<EmptyResponse>() {}.type
                )
            }.onSuccess {
                _selectedGuids.value = emptySet()
                _isManaging.value = false
                ToastManager.success("删除成功")
                loadWords(reset = true)
            }.onFailure { e ->
                val message = (e as? ApiException)?.message ?: "删除失败，请稍后重试"
                ToastManager.error(message)
                println("[Vocabulary] 删除失败: $e")
            }
        }
    }

    /**
     * Each key is a prefix combined with the account scope by scopedKey, so every account keeps
     * its own values in the same preferences file.
     */
    companion object {
        private const val PREFS_NAME = "vocabulary_scroll_position"
        private const val KEY_LAST_GUID = "last_guid"
        private const val KEY_LAST_INDEX = "last_index"
        private const val KEY_LAST_PAGE = "last_page"
        private const val KEY_PAGE_SIZE = "page_size"
        private const val KEY_POSITION_PAGE_SIZE = "position_page_size"
    }

}
