/*
 * Looks up a tapped word and fills the shared WordLookupState that the popups read. The word is
 * cleaned, playback is paused, the state is reset to loading, and a coroutine then tries the
 * cache, then the local dictionary, then Youdao. Each call takes a new request id, so handleResult
 * lets only the newest tap write results. A result with learning data and a word guid opens the
 * learning popup; any other result plays a pronunciation and opens the simple popup.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun queryWord(scope: CoroutineScope, vm: ArticleReadingViewModel, state: WordLookupState, rawWord: String, onShowPopup: () -> Unit, onShowLearningPopup: (wordGuid: String) -> Unit) {
    queryWord(scope, { vm.pausePlayback() }, state, rawWord, onShowPopup, onShowLearningPopup)
}

fun queryWord(scope: CoroutineScope, pausePlayback: () -> Unit, state: WordLookupState, rawWord: String, onShowPopup: () -> Unit, onShowLearningPopup: (wordGuid: String) -> Unit) {
    // Punctuation is removed before trimming and lowercasing, so "(Hello!)" becomes "hello".
    val cleanWord = rawWord.filter { it !in ".,?!:;\"'()[]{}" }.trim().lowercase()
    // Blank words and plain numbers such as "42" are skipped without pausing or touching state.
    if (cleanWord.isEmpty() || cleanWord.toIntOrNull() != null) return

    // 互斥：同一词不会重复发出请求
    if (state.inflightWord == cleanWord) return

    // 用户点击单词时暂停文章播放
    pausePlayback()

    // 递增请求ID，过滤过期响应
    state.latestRequestId++
    val requestId = state.latestRequestId

    // Set before launching, so a second tap on the same word while it is loading returns early;
    // handleResult clears it to "".
    state.inflightWord = cleanWord
    state.word = cleanWord
    state.entries = emptyList()
    state.detailId = null
    state.phonetic = null
    state.source = null
    state.voiceUrl = null
    state.isLoading = true

    scope.launch {
        // 首先检查缓存，避免重复请求
        val cached = WordLookupService.cacheGet(cleanWord)
        if (cached != null) {
            handleResult(cached, cleanWord, requestId, state, onShowPopup, onShowLearningPopup)
            return@launch
        }

        // 优先本地词典
        val localResult = try {
            WordLookupService.fetchLocalWord(cleanWord)
        } catch (e: Throwable) { null }
        if (localResult != null) {
            WordLookupService.cacheSet(cleanWord, localResult)
            handleResult(localResult, cleanWord, requestId, state, onShowPopup, onShowLearningPopup)
            return@launch
        }
        // 后备有道词典
        val youdaoEntries = WordLookupService.fetchYoudaoEntries(cleanWord)
        val result = WordLookupResult(
            hasLearningData = false,
            entries = youdaoEntries,
            source = "youdao"
        )
        // Empty Youdao answers are not cached, so a later tap asks again.
        if (youdaoEntries.isNotEmpty()) {
            WordLookupService.cacheSet(cleanWord, result)
        }
        handleResult(result, cleanWord, requestId, state, onShowPopup, onShowLearningPopup)
    }
}

private fun handleResult(result: WordLookupResult, word: String, requestId: Int, state: WordLookupState, onShowPopup: () -> Unit, onShowLearningPopup: (wordGuid: String) -> Unit) {
    // 过滤过期响应
    if (requestId != state.latestRequestId) return

    state.inflightWord = ""
    state.word = word
    state.entries = result.entries
    state.phonetic = result.phonetic
    state.source = result.source
    state.detailId = result.detailId
    // The US voice is preferred, then the English one, then the generic URL.
    state.voiceUrl = result.voiceUrlUs ?: result.voiceUrlEn ?: result.voiceUrl
    state.isLoading = false

    // 非有道来源：弹出学习面板
    val isYoudao = (result.source ?: "") == "youdao"
    val wgValue = result.wordGuid
    if (!isYoudao && result.hasLearningData && !wgValue.isNullOrEmpty()) {
        onShowLearningPopup(wgValue)
    } else {
        // 否则：播放发音 + 显示简单弹窗
        val youdaoUrl = "https://dict.youdao.com/dictvoice?type=2&audio=" + URLEncoder.encode(word, "UTF-8")
        // Empty strings are skipped like nulls, and the Youdao voice URL built from the word is
        // the last fallback.
        val soundUrl = result.voiceUrlUs?.takeIf { it.isNotEmpty() } ?: result.voiceUrl?.takeIf { it.isNotEmpty() } ?: youdaoUrl
        AudioPlayerManager.play(soundUrl, youdaoUrl)
        onShowPopup()
    }
}
