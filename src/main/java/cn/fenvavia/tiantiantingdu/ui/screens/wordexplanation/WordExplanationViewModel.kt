/*
 * Fetches one word's detail data from the backend and publishes it as loading, success or error
 * snapshots through a StateFlow. Calling load cancels any earlier request, resets the state to
 * loading and posts the word id. It then replaces the state exactly once, with either the data or
 * an error message. UiState works out which tabs to show from that data each time visibleTabs is
 * read.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 单词精讲 ViewModel。
 */
class WordExplanationViewModel : ViewModel() {

    data class UiState(
        val wordData: WordExplanationData? = null,
        val isLoading: Boolean = true,
        val errorMessage: String? = null,
    ) {
        /**
         * 动态可见 tab，只显示有数据的部分。
         */
        val visibleTabs: List<TabMeta>
            get() {
                // While loading or after an error there is no data, so no tabs are shown.
                val data = wordData ?: return emptyList()
                val es = data.wordExam
                val hasStory = !data.storyData.isNullOrEmpty()
                val af = data.affixData
                // listOfNotNull drops null fields first, so the affix tab appears only if at least
                // one of the four affix strings is non-empty.
                val hasAffix = af != null && listOfNotNull(af.wordPrefix, af.wordSuffix, af.wordRoot,
                    af.wordStory).any { it.isNotEmpty() }

                // listOfNotNull removes the null entries, so the order here is the display order
                // and the detail tab always comes first. For example, data with only sentences
                // yields the detail and sentences tabs.
                return listOfNotNull(
                    TabMeta("detail", "单词精讲"),
                    if (!es?.tabList.isNullOrEmpty()) TabMeta("exam", "考频真题") else null,
                    if (!data.tensesData.isNullOrEmpty()) TabMeta("tenses", "变形词") else null,
                    if (!data.phrasesData.isNullOrEmpty()) TabMeta("phrases", "固定搭配") else null,
                    if (hasAffix) TabMeta("affix", "词根助记") else null,
                    if (!data.sentencesData.isNullOrEmpty()) TabMeta("sentences", "例句") else null,
                    if (!data.derivativesData.isNullOrEmpty()) {
                        TabMeta("derivatives", "派生词")
                    } else {
                        null
                    },
                    if (hasStory) TabMeta("story", "词源故事") else null,
                )
            }
    }

    data class TabMeta(val name: String, val title: String)

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var loadJob: Job? = null

    fun load(wordId: Int) {
        // Cancelling the earlier job stops a slower response for a previous word id from
        // overwriting the state for this one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // A fresh UiState clears any earlier data and error while loading.
            _state.value = UiState(isLoading = true)
            val result = runCatching {
                // The anonymous TypeToken subclass keeps the generic type available at runtime for
                // parsing.
                val type = object : TypeToken<WordExplanationData>() {}.type
                ApiClient.post<WordExplanationData>(
                    "/book_unit_word_detail/GetDetail",
                    mapOf("id" to wordId),
                    type,
                )
            }
            // If this job was cancelled during the request, runCatching may have captured the
            // cancellation, so this check keeps it from being shown as a load failure.
            if (!isActive) return@launch
            result
                .onSuccess { resp ->
                    val data = resp.data
                    if (data != null) {
                        _state.value = UiState(wordData = data, isLoading = false)
                    } else {
                        // A null or empty server message falls back to the default "word not yet
                        // included" text.
                        _state.value = UiState(
                            isLoading = false,
                            errorMessage = resp.msg?.takeIf { it.isNotEmpty() } ?: "暂未收录该单词",
                        )
                    }
                }
                .onFailure {
                    // The exception message may be null, and orEmpty then leaves only the prefix.
                    _state.value = UiState(
                        isLoading = false,
                        errorMessage = "加载失败:${it.message.orEmpty()}",
                    )
                }
        }
    }
}
