/*
 * Drives a book's study screen in two modes: unit word learning and textbook reading. loadData
 * reads the book id and starts two independent loads. One fetches the unit list and then the first
 * unit's words. The other fetches the textbook units, fills a per-unit page cache concurrently and
 * then picks a unit and its sentence pages. Reading playback chains sentences through the
 * AudioPlayerManager completion callback into autoPlayNext, gated by isReadPlaying. The navigation
 * actions stop audio or fill StudyStore before pushing a route.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.core.StudyStore
import cn.fenvavia.tiantiantingdu.core.audio.AudioPlayerManager
import cn.fenvavia.tiantiantingdu.core.audio.AudioErrorReporter
import cn.fenvavia.tiantiantingdu.data.StudyBookStore
import cn.fenvavia.tiantiantingdu.data.WordTabBookInfo
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import com.google.gson.reflect.TypeToken
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 单元学习页面的 ViewModel
 *
 * 管理单元列表、课文数据、当前播放状态以及用户交互状态。
 */
class UnitStudyViewModel : ViewModel() {

    // ==================== 基础状态 ====================
    private val _learnMode = MutableStateFlow(0)
    /**
     * Mode 0 is unit word learning and 1 is textbook reading; switchMode stops reading audio only
     * on 0, and buildTextbookPagesCache forces 1 back to 0 when no unit has sentences.
     */
    val learnMode: StateFlow<Int> = _learnMode.asStateFlow()

    /**
     * Set only by loadData; while null, loadUnitWords returns without requesting, and
     * handleStartStudy and onTextbookUnitTabChange fall back to 0.
     */
    private var bookId: Int? = null

    // ==================== 单元学习状态 ====================
    private val _unitTabList = MutableStateFlow<List<UnitTabItem>>(emptyList())
    val unitTabList: StateFlow<List<UnitTabItem>> = _unitTabList.asStateFlow()

    /**
     * Also serves as a staleness check: loadUnitWords applies a response only if this still equals
     * the guid it was asked for.
     */
    private val _selectedUnitGuid = MutableStateFlow("")
    val selectedUnitGuid: StateFlow<String> = _selectedUnitGuid.asStateFlow()

    private val _currentUnitWords = MutableStateFlow<List<UnitWord>>(emptyList())
    val currentUnitWords: StateFlow<List<UnitWord>> = _currentUnitWords.asStateFlow()

    /**
     * Word cover mode; selectWord records reveals only for 1 (English set) and 2 (Chinese set),
     * both holding indices into currentUnitWords.
     */
    private val _learnCoverIndex = MutableStateFlow(0)
    val learnCoverIndex: StateFlow<Int> = _learnCoverIndex.asStateFlow()

    /**
     * -1 means no word is selected; handleStartStudy then gets null from getOrNull(-1) and starts
     * at the first learnable word.
     */
    private val _learnCurrent = MutableStateFlow(-1)
    val learnCurrent: StateFlow<Int> = _learnCurrent.asStateFlow()

    // 用于记录「点击时显示」模式下已揭示的单词索引
    private val _revealedEnMap = MutableStateFlow<Set<Int>>(emptySet())
    val revealedEnMap: StateFlow<Set<Int>> = _revealedEnMap.asStateFlow()

    private val _revealedCnMap = MutableStateFlow<Set<Int>>(emptySet())
    val revealedCnMap: StateFlow<Set<Int>> = _revealedCnMap.asStateFlow()

    // ==================== 课文朗读状态 ====================
    private val _textbookUnitList = MutableStateFlow<List<UnitTabItem>>(emptyList())
    val textbookUnitList: StateFlow<List<UnitTabItem>> = _textbookUnitList.asStateFlow()

    private val _selectedTextbookUnitGuid = MutableStateFlow("")
    val selectedTextbookUnitGuid: StateFlow<String> = _selectedTextbookUnitGuid.asStateFlow()

    private val _textPageList = MutableStateFlow<List<ReadPage>>(emptyList())
    val textPageList: StateFlow<List<ReadPage>> = _textPageList.asStateFlow()

    private val _selectedReadPageGuid = MutableStateFlow("")
    val selectedReadPageGuid: StateFlow<String> = _selectedReadPageGuid.asStateFlow()

    private val _readSentenceList = MutableStateFlow<List<ReadSentence>>(emptyList())
    val readSentenceList: StateFlow<List<ReadSentence>> = _readSentenceList.asStateFlow()

    /**
     * Only ever incremented, so readers take it modulo 3.
     */
    private val _readCoverIndex = MutableStateFlow(0)
    val readCoverIndex: StateFlow<Int> = _readCoverIndex.asStateFlow()

    /**
     * Guid of the sentence last passed to playReadSentence, or "" when none; toggleReadPlayPause
     * and goFollowRead use it to restart at that sentence.
     */
    private val _currentPlayingGuid = MutableStateFlow("")
    val currentPlayingGuid: StateFlow<String> = _currentPlayingGuid.asStateFlow()

    private val _isReadPlaying = MutableStateFlow(false)
    /**
     * Besides driving the UI, this flag decides whether a finished sentence advances to the next
     * one.
     */
    val isReadPlaying: StateFlow<Boolean> = _isReadPlaying.asStateFlow()

    // 是否显示课文标签（是否有单元带有句子）
    private val _showReadTextNav = MutableStateFlow(false)
    val showReadTextNav: StateFlow<Boolean> = _showReadTextNav.asStateFlow()

    /**
     * Keyed by textbook unit id and holding every fetched page, including pages without sentences;
     * filled in bulk by buildTextbookPagesCache and per unit by onTextbookUnitTabChange.
     */
    private val textbookUnitPagesCache = mutableMapOf<Int, List<ReadPage>>()

    /**
     * Example: after four cycleReadCover calls from 0 the index is 4, and 4 % 3 = 1 gives
     * "eye_slash" here and "遮英文" below.
     */
    val readCoverIcon: String
        get() = when (_readCoverIndex.value % 3) {
            0 -> "eye"
            1 -> "eye_slash"
            else -> "character_bubble"
        }

    val readCoverText: String
        get() = when (_readCoverIndex.value % 3) {
            0 -> "无遮掩"
            1 -> "遮英文"
            else -> "遮中文"
        }

    // ==================== 初始加载 ====================
    fun loadData() {
        // If the current book info is not a WordTabBookInfo, bookId becomes null and neither load
        // starts.
        val bi = StudyBookStore.bookInfo.value as? WordTabBookInfo
        bookId = bi?.id

        // The two loads run in separate coroutines, so neither waits for the other.
        bookId?.let { id ->
            viewModelScope.launch { loadUnitList(id) }
            viewModelScope.launch { loadTextbookInfo(id) }
        }
    }

    // ==================== 加载数据 ====================

    private suspend fun loadUnitList(bookId: Int) {
        // runCatching turns request or parse exceptions into a failure, and on failure the unit
        // list keeps its previous value.
        val result = runCatching {
            ApiClient.post<List<UnitTabRaw>>(
                path = "/book_unit/GetUnitList",
                body = mapOf("item" to mapOf("fk_book__id" to bookId)),
                type = object : TypeToken<List<UnitTabRaw>>() {}.type
            )
        }
        if (result.isSuccess) {
            val data = result.getOrNull()?.data.orEmpty()
            // Title falls back from title to name to "单元" plus the 1-based position, e.g. the
            // third unnamed unit becomes 单元3.
            val units = data.mapIndexed { index, raw ->
                UnitTabItem(
                    id = raw.id,
                    guid = raw.guid.orEmpty(),
                    title = raw.title ?: raw.name ?: "单元${index + 1}"
                )
            }
            _unitTabList.value = units
            // The first unit is auto-selected and its words load in this same coroutine, after the
            // list is published.
            units.firstOrNull()?.let {
                _selectedUnitGuid.value = it.guid
                loadUnitWords(it.guid, it.id)
            }
        }
    }

    private suspend fun loadTextbookInfo(bookId: Int) {
        val infoResult = runCatching {
            ApiClient.post<TextbookInfoResp>(
                path = "/textbook/GetInfo",
                body = mapOf("fk_book__id" to bookId),
                type = object : TypeToken<TextbookInfoResp>() {}.type
            )
        }
        // On failure the reading tab is hidden and the textbook lists keep their previous values.
        if (infoResult.isFailure) {
            _showReadTextNav.value = false
            return
        }
        val data = infoResult.getOrNull()?.data
        val units = data?.textbook_uints.orEmpty().mapIndexed { index, raw ->
            UnitTabItem(
                id = raw.id,
                guid = raw.guid.orEmpty(),
                title = raw.title ?: raw.name ?: "单元${index + 1}"
            )
        }
        _textbookUnitList.value = units

        // The cache must be built first, because the selection below reads both the cache and the
        // _showReadTextNav value it sets.
        buildTextbookPagesCache(bookId, units)

        if (units.isNotEmpty()) {
            // With sentences somewhere, the first unit that has them is chosen; otherwise the
            // first unit is shown, and a null id becomes -1, which clears the page and sentence
            // lists if the cache has no entry for it.
            if (_showReadTextNav.value) {
                selectFirstUnitWithSentences(units)
            } else {
                _selectedTextbookUnitGuid.value = units[0].guid
                applyTextbookUnitChapters(units[0].id ?: -1)
            }
        }
    }

    private suspend fun buildTextbookPagesCache(bookId: Int, units: List<UnitTabItem>) {
        // Cleared so that units missing from a reload leave no stale pages behind.
        textbookUnitPagesCache.clear()

        // coroutineScope suspends until every async finishes; units with a null id are skipped,
        // and because fetchPages swallows errors, one failing unit yields an empty list instead of
        // cancelling the rest.
        coroutineScope {
            val jobs = units.mapNotNull { u ->
                u.id?.let { id ->
                    async { id to fetchPages(bookId, id) }
                }
            }
            val results = jobs.awaitAll()

            var hasSentences = false
            results.forEach { (unitId, pages) ->
                textbookUnitPagesCache[unitId] = pages
                if (pages.any { it.sentences.isNotEmpty() }) {
                    hasSentences = true
                }
            }
            // True if at least one page of any unit has a sentence.
            _showReadTextNav.value = hasSentences
            if (!hasSentences && _learnMode.value == 1) {
                _learnMode.value = 0
            }
        }
    }

    private suspend fun fetchPages(bookId: Int, unitId: Int): List<ReadPage> {
        // Any failure yields an empty list, which looks the same as a unit with no pages.
        return runCatching {
            val res = ApiClient.post<List<ReadPageRaw>>(
                path = "/textbook_uint_page/GetList",
                body = mapOf(
                    "item" to mapOf(
                        "fk_book__id" to bookId,
                        "fk_textbook_uint__id" to unitId
                    )
                ),
                type = object : TypeToken<List<ReadPageRaw>>() {}.type
            )
            (res.data.orEmpty()).mapIndexed { idx, raw ->
                ReadPage(
                    guid = raw.guid.orEmpty(),
                    name = raw.name ?: "第${idx + 1}页",
                    sentences = raw.textbook_uint_page_sentences.orEmpty()
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Scans the units in list order; the fallback to the first unit runs only when no cached unit
     * has a sentence.
     */
    private fun selectFirstUnitWithSentences(units: List<UnitTabItem>) {
        for (u in units) {
            val id = u.id ?: continue
            val pages = textbookUnitPagesCache[id].orEmpty()
            if (pages.any { it.sentences.isNotEmpty() }) {
                _selectedTextbookUnitGuid.value = u.guid
                applyTextbookUnitChapters(id)
                return
            }
        }
        units.firstOrNull()?.let {
            _selectedTextbookUnitGuid.value = it.guid
            applyTextbookUnitChapters(it.id ?: -1)
        }
    }

    /**
     * Keeps only pages with sentences, selects the first and clears the playing guid; it does not
     * stop audio, so the callers that need silence stop it themselves.
     */
    private fun applyTextbookUnitChapters(unitId: Int) {
        val pages = textbookUnitPagesCache[unitId].orEmpty()
            .filter { it.sentences.isNotEmpty() }
        _textPageList.value = pages
        pages.firstOrNull()?.let { first ->
            _selectedReadPageGuid.value = first.guid
            _readSentenceList.value = first.sentences
        } ?: run {
            _selectedReadPageGuid.value = ""
            _readSentenceList.value = emptyList()
        }
        _currentPlayingGuid.value = ""
    }

    private suspend fun loadUnitWords(unitGuid: String, unitId: Int?) {
        // Returns silently on a null book or unit id, leaving the previous word list in place.
        val bookId = this.bookId ?: return
        unitId ?: return
        val result = runCatching {
            ApiClient.post<List<UnitWordRaw>>(
                path = "/book_unit_word/GetWordList",
                body = mapOf(
                    "item" to mapOf(
                        "fk_book__id" to bookId,
                        "fk_book_unit__id" to unitId
                    )
                ),
                type = object : TypeToken<List<UnitWordRaw>>() {}.type
            )
        }
        // Example: tapping unit A and then B before A's response arrives makes the selected guid
        // B, so A's words are dropped.
        if (result.isSuccess && _selectedUnitGuid.value == unitGuid) {
            val data = result.getOrNull()?.data.orEmpty()
            _currentUnitWords.value = data.map { item ->
                val detail = item.book_unit_word_detail
                val segments = parseLetterSplits(
                    detail?.letter_split_data_list,
                    detail?.word_color_json
                )
                UnitWord(
                    guid = item.guid ?: UUID.randomUUID().toString(),
                    name = detail?.name ?: item.name,
                    symbol_us = detail?.symbol_us ?: item.symbol_us,
                    translation = detail?.translation ?: item.translation,
                    detailGuid = detail?.guid,
                    letterSplits = segments
                )
            }
            // 重置学习状态
            _learnCurrent.value = -1
            _revealedEnMap.value = emptySet()
            _revealedCnMap.value = emptySet()
        }
    }

    // ==================== 交互方法 ====================

    fun switchMode(mode: Int) {
        _learnMode.value = mode
        if (mode == 0) {
            // 切换到单元学习时停止课文播放
            AudioPlayerManager.stop()
            _isReadPlaying.value = false
        }
    }

    /**
     * The guid is set before the request so the staleness check honours only the latest tap; an
     * unknown guid gives a null id, so no request runs and the old words remain.
     */
    fun onUnitTabChange(guid: String) {
        _selectedUnitGuid.value = guid
        val unitItem = _unitTabList.value.find { it.guid == guid }
        viewModelScope.launch { loadUnitWords(guid, unitItem?.id) }
    }

    /**
     * Audio stops before the lookup; an unknown guid or null id returns with the selection changed
     * but the pages untouched.
     */
    fun onTextbookUnitTabChange(guid: String) {
        _selectedTextbookUnitGuid.value = guid
        AudioPlayerManager.stop()
        _isReadPlaying.value = false
        val unitItem = _textbookUnitList.value.find { it.guid == guid } ?: return
        val unitId = unitItem.id ?: return

        val cached = textbookUnitPagesCache[unitId]
        if (cached != null) {
            applyTextbookUnitChapters(unitId)
        } else {
            viewModelScope.launch {
                // With no book id loaded, the request uses 0.
                val books = bookId ?: 0
                val pages = fetchPages(books, unitId)
                textbookUnitPagesCache[unitId] = pages
                // A lazily fetched unit can turn the reading tab on but never off.
                if (pages.any { it.sentences.isNotEmpty() }) {
                    _showReadTextNav.value = true
                }
                applyTextbookUnitChapters(unitId)
            }
        }
    }

    /**
     * Changing cover mode clears the selection and both reveal sets so earlier reveals do not
     * carry over.
     */
    fun setLearnCoverIndex(idx: Int) {
        _learnCoverIndex.value = idx
        _learnCurrent.value = -1
        _revealedEnMap.value = emptySet()
        _revealedCnMap.value = emptySet()
    }

    /**
     * Reveals accumulate across taps; in mode 0 only the current index changes.
     */
    fun selectWord(index: Int) {
        _learnCurrent.value = index
        if (_learnCoverIndex.value == 1) {
            _revealedEnMap.value = _revealedEnMap.value + index
        }
        if (_learnCoverIndex.value == 2) {
            _revealedCnMap.value = _revealedCnMap.value + index
        }
    }

    fun cycleReadCover() {
        _readCoverIndex.value += 1
    }

    /**
     * An unknown guid keeps the old sentence list but still stops playback and clears the playing
     * guid.
     */
    fun switchReadPage(guid: String) {
        _selectedReadPageGuid.value = guid
        val page = _textPageList.value.find { it.guid == guid }
        if (page != null) {
            _readSentenceList.value = page.sentences
        }
        _currentPlayingGuid.value = ""
        AudioPlayerManager.stop()
        _isReadPlaying.value = false
    }

    /**
     * An out-of-range index, including any index on an empty list, only clears the playing flag.
     */
    fun playReadSentence(index: Int, notifyNoAudio: Boolean = false) {
        val list = _readSentenceList.value
        if (index < 0 || index >= list.size) {
            _isReadPlaying.value = false
            return
        }
        val sentence = list[index]
        _currentPlayingGuid.value = sentence.guid ?: ""
        val url = sentence.voice_us_url_filepath
        // Without a URL it stops audio, shows a toast only when notifyNoAudio is set, and always
        // reports the missing source.
        if (url.isNullOrEmpty()) {
            AudioPlayerManager.stop()
            _isReadPlaying.value = false
            if (notifyNoAudio) {
                ToastManager.error("请选择句子")
            }
            AudioErrorReporter.onSourceUnavailable(
                "UnitStudyViewModel.playReadSentence",
                url
            )
            return
        }
        _isReadPlaying.value = true
        // Example with three sentences: when index 1 finishes, autoPlayNext(1) plays 2; when 2
        // finishes, nextIdx 3 equals the size and playback ends.
        AudioPlayerManager.play(url, rate = 1.0f) {
            autoPlayNext(index)
        }
    }

    /**
     * Resuming calls playReadSentence for the remembered sentence, or the first sentence if none
     * matches, instead of a resume call; pausing uses pause rather than stop.
     */
    fun toggleReadPlayPause() {
        if (!_isReadPlaying.value) {
            _isReadPlaying.value = true
            val list = _readSentenceList.value
            val idx = list.indexOfFirst { it.guid == _currentPlayingGuid.value }
            if (idx >= 0) {
                playReadSentence(idx)
            } else if (list.isNotEmpty()) {
                playReadSentence(0)
            }
        } else {
            _isReadPlaying.value = false
            AudioPlayerManager.pause()
        }
    }

    private fun autoPlayNext(currentIndex: Int) {
        // This check lets a pause, page switch or mode switch break the chain even if a completion
        // callback still arrives.
        if (!_isReadPlaying.value) return
        val nextIdx = currentIndex + 1
        if (nextIdx < _readSentenceList.value.size) {
            playReadSentence(nextIdx)
        } else {
            _isReadPlaying.value = false
        }
    }

    /**
     * Falls back to the first unit and first page when none is selected, and treats a book id of 0
     * as missing.
     */
    fun goFollowRead() {
        val unit = _textbookUnitList.value
            .find { it.guid == _selectedTextbookUnitGuid.value }
            ?: _textbookUnitList.value.firstOrNull()
        val unitId = unit?.id
        if (unit == null || unitId == null) {
            ToastManager.warning("请先选择单元")
            return
        }
        val pageGuid = _selectedReadPageGuid.value.ifEmpty {
            _textPageList.value.firstOrNull()?.guid ?: ""
        }
        val bookId = this.bookId
        if (bookId == null || bookId == 0 || pageGuid.isEmpty() || _readSentenceList.value.isEmpty()) {
            ToastManager.show("暂无可跟读课文")
            return
        }
        AudioPlayerManager.stop()
        _isReadPlaying.value = false
        // Follow-read starts at the sentence last played, or at 0 when none matches.
        val startIdx = _readSentenceList.value.indexOfFirst { it.guid == _currentPlayingGuid.value }
            .takeIf { it >= 0 } ?: 0
        Router.push(
            AppDestination.FollowRead(
                unitId,
                unit.title,
                bookId,
                pageGuid,
                startIdx
            )
        )
    }

    /**
     * Only words with a non-empty detailGuid are queued, and the selected index maps into that
     * filtered list. Example: for words [a without detail, b, c] with learnCurrent 2, c sits at
     * index 1 of guidList; a selected word without detail starts at 0.
     */
    fun handleStartStudy() {
        val words = _currentUnitWords.value
        if (words.isEmpty()) {
            ToastManager.show("当前单元暂无单词")
            return
        }
        val candidates = words.filter { !it.detailGuid.isNullOrEmpty() }
        val guidList = candidates.mapNotNull { it.detailGuid }
        if (guidList.isEmpty()) {
            ToastManager.show("当前单元暂无可学习单词")
            return
        }
        val targetWord = words.getOrNull(_learnCurrent.value)
        val targetGuid = targetWord?.detailGuid
        val selectedIndex = targetGuid
            ?.let { guidList.indexOf(it) }
            ?.takeIf { it >= 0 } ?: 0
        val selectedGuid = guidList[selectedIndex]
        // The source id is the book id as text, or "0" when none is loaded.
        val srcId = "${bookId ?: 0}"
        val briefs = candidates.map { w ->
            StudyStore.WordBrief(
                guid = w.detailGuid.orEmpty(),
                name = w.name.orEmpty(),
                phonetic = w.symbol_us.orEmpty(),
                translation = w.translation.orEmpty()
            )
        }
        // The queue and index are stored before the route is pushed, so the learning screen can
        // read them.
        StudyStore.setQueue(guidList, "unit", srcId, briefs)
        StudyStore.setCurrentWordIndex(selectedIndex)
        Router.push(
            AppDestination.WordLearning(
                wordGuid = selectedGuid,
                mode = "unit",
                bookId = srcId
            )
        )
    }

    /**
     * Stops the shared player when the screen leaves; reading state flags are not reset here.
     */
    fun onDispose() {
        AudioPlayerManager.stop()
    }
}
