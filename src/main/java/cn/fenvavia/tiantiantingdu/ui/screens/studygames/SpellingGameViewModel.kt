/*
 * Runs a spelling game over a list of study words, in either syllable or letter-tile mode. `load`
 * fills the state and sets up the first question. Each tap adds a tile; once every tile is picked
 * the answer is checked, reported and announced. About two seconds later `next` picks a random
 * word not yet answered correctly. Per-word correct and error flags drive both the right/wrong
 * counts and the word choice. When every word is correct, the current page is popped after a
 * delay, but only if the route is unchanged.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studygames

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.core.audio.GuidingAudioPlayer
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.core.audio.AudioPlayerManager
import cn.fenvavia.tiantiantingdu.ui.screens.wordlearning.SpellNormalizer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 拼写 ViewModel
 *   isLetterMode=false（按 syllables 拼，pursewrite）
 *   isLetterMode=true （按整体字母拼，charwrite）
 * 全部答对后：给一个短确认提示，延时后若路由未变化则自动返回上一页。
 */
class SpellingGameViewModel(private val isLetterMode: Boolean) : ViewModel() {

    /** 上报用的 satype */
    private val satype = if (isLetterMode) "charwrite" else "pursewrite"

    /**
     * Delays in milliseconds: how long a result stays on screen before moving on, and the wait
     * before leaving after all answers are correct.
     */
    private companion object {
        const val TOAST_DURATION_MS = 1900L
        const val ALL_CORRECT_BACK_DELAY_MS = 1800L
    }

    /**
     * Immutable snapshot of the game that the screen renders; each change replaces the whole value
     * through `copy`.
     */
    data class UiState(
        val words: List<StudyGameWord> = emptyList(),
        val currentIndex: Int = 0,
        /** 当前题打乱的音节（syllable 模式）或字母 tile（letter 模式） */
        val shuffled: List<String> = emptyList(),
        /** 用户已选的 tile 索引（在 shuffled 中的位置），按点击顺序 */
        val picked: List<Int> = emptyList(),
        val rightCount: Int = 0,
        val wrongCount: Int = 0,
        val isLoading: Boolean = false,
        /** 展示对错结果 */
        val showResult: Boolean = false,
        val isCorrect: Boolean = false,
        /** 当前词是否缺少音节切分；缺失时不出拼写题。 */
        val noSyllableSplit: Boolean = false,
        val isLetterMode: Boolean = false,
        /** 对应 words 的位值：true 表示已答对（不再参与抽题）。 */
        val correctFlags: List<Boolean> = emptyList(),
        /** 对应 words 的位值：true 表示已答错（答对后恢复 false）。 */
        val errorFlags: List<Boolean> = emptyList(),
    ) {
        val currentWord: StudyGameWord? get() = words.getOrNull(currentIndex)
        /**
         * The counts come from the per-word flags, not from attempts. Example: 3 correct and 1
         * wrong gives round(0.75 × 100) = 75; with no answers yet it shows 100.
         */
        val accuracy: Int get() = if (wrongCount + rightCount == 0) 100
            else Math.round((rightCount.toDouble() / (wrongCount + rightCount)) * 100).toInt()

        /** 当前已拼出的字符串（按 picked 顺序） */
        val assembled: String
            get() = picked.joinToString("") { idx ->
                if (idx in shuffled.indices) shuffled[idx] else ""
            }

        /** 用来比较的目标字符串 */
        val targetText: String
            get() = currentWord?.name.orEmpty()
    }

    /**
     * Starts with the mode copied into the state so the UI can read it before `load` runs.
     */
    private val _state = MutableStateFlow(UiState(isLetterMode = isLetterMode))
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * `advanceJob` holds the pending move to the next word, `backJob` holds the pending page pop,
     * and `backRequested` makes the pop be scheduled at most once per load.
     */
    private var advanceJob: Job? = null
    private var backJob: Job? = null
    private var backRequested = false

    /**
     * Cancels any pending advance or pop first, so a reload is not overtaken by timers left from
     * the previous list.
     */
    fun load(detailGuids: List<String>, activeWordId: String = "") {
        advanceJob?.cancel()
        backJob?.cancel()
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)
            val words = StudyGameLoader.loadWords(detailGuids)
            // `indexOfFirst` returns -1 when no word matches, so an unknown or empty
            // `activeWordId` starts at index 0.
            val index = words.indexOfFirst { it.detailGuid == activeWordId }.coerceAtLeast(0)
            _state.value = _state.value.copy(
                words = words,
                currentIndex = index,
                isLoading = false,
                showResult = false,
                isCorrect = false,
                noSyllableSplit = false,
                correctFlags = List(words.size) { false },
                errorFlags = List(words.size) { false },
                picked = emptyList(),
                shuffled = emptyList(),
            )
            backRequested = false
            // An empty word list leaves the screen with no question.
            if (words.isNotEmpty()) setupQuestion()
        }
    }

    private fun setupQuestion() {
        val word = _state.value.currentWord ?: return
        val tiles = if (isLetterMode) {
            // 字母模式：按键盘 tile 拆分后打乱
            SpellNormalizer.keyboardTiles(word.name).map { it.toString() }.shuffled()
        } else {
            word.syllables.shuffled()
        }
        // In syllable mode a word with fewer than 2 syllables gives no puzzle; for example ["cat"]
        // sets `noSyllableSplit` and clears the tiles. Letter mode only needs at least one tile.
        val noSyllableSplit = if (isLetterMode) tiles.isEmpty() else tiles.size < 2
        _state.value = _state.value.copy(
            shuffled = if (noSyllableSplit) emptyList() else tiles,
            picked = emptyList(),
            showResult = false,
            isCorrect = false,
            noSyllableSplit = noSyllableSplit,
        )
        if (!noSyllableSplit) {
            // Plays the voice of the first syllable in word order, not of a shuffled tile.
            playSyllableAt(0)
        }
    }

    /**
     * `index` is a position in `shuffled`. Taps are ignored while a result is showing or when that
     * tile is already picked.
     */
    fun tapLetter(index: Int) {
        val s = _state.value
        if (s.showResult || s.picked.contains(index)) return
        val newPicked = s.picked + index
        _state.value = s.copy(picked = newPicked)
        // Example: with 3 tiles, the second tap plays syllable voice 2, and the third tap triggers
        // verification.
        if (newPicked.size == s.shuffled.size) {
            verify()  // 全选完自动判定
        } else {
            // 播放下一个音节的读音
            playSyllableAt(newPicked.size)
        }
    }

    private fun playSyllableAt(idx: Int) {
        if (isLetterMode) return           // 字母模式没有音节语音
        val word = _state.value.currentWord ?: return
        val voice = word.syllableVoices.getOrNull(idx)
        // Missing or empty voices are skipped silently.
        if (!voice.isNullOrEmpty()) AudioPlayerManager.play(voice)
    }

    /**
     * Removes only the most recent pick, and is blocked once the answer has been judged.
     */
    fun backspace() {
        val s = _state.value
        if (s.picked.isEmpty() || s.showResult) return
        _state.value = s.copy(picked = s.picked.dropLast(1))
    }

    private fun verify() {
        val s = _state.value
        val word = s.currentWord ?: return
        // The answer is built by joining the picked tiles in tap order and is compared against the
        // word's name.
        val isCorrect = SpellNormalizer.isCorrect(s.targetText, s.assembled)
        // A correct answer sets the word's correct flag. A wrong answer never clears it here.
        val correctFlags = s.correctFlags.toMutableList().also { flags ->
            if (isCorrect && s.currentIndex in flags.indices) flags[s.currentIndex] = true
        }
        // The error flag mirrors the latest attempt, so a later correct answer removes the word
        // from `wrongCount`.
        val errorFlags = s.errorFlags.toMutableList().also { flags ->
            if (s.currentIndex in flags.indices) flags[s.currentIndex] = !isCorrect
        }
        _state.value = s.copy(
            isCorrect = isCorrect,
            showResult = true,
            rightCount = correctFlags.count { it },
            wrongCount = errorFlags.count { it },
            correctFlags = correctFlags,
            errorFlags = errorFlags,
        )
        // Reporting runs in its own coroutine, so the feedback below does not wait for it.
        viewModelScope.launch {
            StudyGameReporter.report(word.bookId, word.detailId, satype, isCorrect)
        }
        GuidingAudioPlayer.play(if (isCorrect) "right" else "wrong")
        if (isCorrect) {
            ToastManager.success("答对了，再接再厉吧")
        } else {
            ToastManager.error("错了哦，稍后再来一遍吧")
        }
        advanceJob?.cancel()
        // Replaces any earlier advance, so only one move to the next word is pending at a time.
        advanceJob = viewModelScope.launch {
            delay(TOAST_DURATION_MS)
            next()
        }
    }

    private fun next() {
        val s = _state.value
        // Candidates are the words other than the current one that are not yet correct. Example:
        // with flags [true, false, false] and current 1, the only candidate is [2].
        val remainingIndices = s.words.indices.filter { index ->
            index != s.currentIndex && (s.correctFlags.getOrNull(index) != true)
        }
        if (remainingIndices.isEmpty()) {
            // With no other candidates, a correct current word means all words are done. Otherwise
            // the current word is the last one left unsolved and is asked again with a fresh
            // shuffle.
            if (s.correctFlags.getOrNull(s.currentIndex) == true) {
                ToastManager.success("恭喜你，已经全部答对了")
                if (!backRequested) {
                    backRequested = true
                    // Captures the tab and its top entry now, so the delayed pop fires only if the
                    // user has not navigated away in the meantime.
                    val routeTab = Router.activeTab
                    val routeEntry = Router.stackFor(routeTab).lastOrNull()
                    backJob?.cancel()
                    backJob = viewModelScope.launch {
                        delay(ALL_CORRECT_BACK_DELAY_MS)
                        if (Router.activeTab == routeTab && Router.stackFor(routeTab).lastOrNull() == routeEntry) {
                            Router.pop()
                        }
                    }
                }
            } else {
                setupQuestion()
            }
            return
        }
        _state.value = s.copy(currentIndex = remainingIndices.random())
        setupQuestion()
    }

    fun onLeaveScreen() {
        // Only the pending advance is cancelled. A scheduled pop still runs, but it is guarded by
        // the route check in `next`.
        advanceJob?.cancel()
        advanceJob = null
        ToastManager.clear()
    }

    /** 跳过当前词（标记为已答对），跳到下一个未答对的词 */
    fun nextWord() {
        val s = _state.value
        val word = s.currentWord ?: return
        // Skipping reports a success only for words not already correct, so the same word is not
        // reported twice.
        val isAlreadyCorrect = s.correctFlags.getOrNull(s.currentIndex) == true
        val correctFlags = s.correctFlags.toMutableList().also { flags ->
            if (s.currentIndex in flags.indices) flags[s.currentIndex] = true
        }
        val errorFlags = s.errorFlags.toMutableList().also { flags ->
            if (s.currentIndex in flags.indices) flags[s.currentIndex] = false
        }
        _state.value = s.copy(
            correctFlags = correctFlags,
            errorFlags = errorFlags,
            rightCount = correctFlags.count { it },
            wrongCount = errorFlags.count { it },
        )
        if (!isAlreadyCorrect) {
            viewModelScope.launch {
                StudyGameReporter.report(word.bookId, word.detailId, satype, true)
            }
        }
        // Moves on right away, without the result display or the delay used after a tapped answer.
        next()
    }
}
