/*
 * Runs a timed multiple-choice word quiz whose whole progress lives in one UiState exposed as a
 * StateFlow. load builds four-option questions from the loaded words and starts the countdown. An
 * answer arrives either through selectOption or, when the countdown runs out, through onTimeout;
 * each records the result, reports it, plays audio and a toast, then calls nextQuestion after the
 * toast delay. nextQuestion keeps picking questions that are not yet answered correctly until
 * every one is right, then leaves the page after a pause. Three jobs (timer, advance, back) hold
 * the pending async work, and onLeaveScreen cancels them.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studygames

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.core.audio.GuidingAudioPlayer
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * When satype is "en", the options are other words' translations; any other value makes the
 * options word names.
 */
class ChoiceGameViewModel(private val satype: String) : ViewModel() {

    /**
     * These are the per-question timer start, the pause after an answer before moving on, and the
     * pause after finishing before the page is popped.
     */
    private companion object {
        const val COUNTDOWN_SECONDS = 30
        const val TOAST_DURATION_MS = 1_900L
        const val ALL_CORRECT_BACK_DELAY_MS = 1_800L
    }

    /**
     * rightCount and wrongCount are recomputed from the flag lists, so they count questions rather
     * than attempts; practicedCount counts every attempt, repeats included. A selectedIndex of -1
     * marks a timed-out question.
     */
    data class UiState(
        val questions: List<ChoiceQuestion> = emptyList(),
        val currentIndex: Int = 0,
        val selectedIndex: Int? = null,
        val showResult: Boolean = false,
        val rightCount: Int = 0,
        val wrongCount: Int = 0,
        val practicedCount: Int = 0,
        val isLoading: Boolean = false,
        val countdown: Int = COUNTDOWN_SECONDS,
        /** 每道题是否已答对（按 index 记录），全对后才允许返回上一页 */
        val correctFlags: List<Boolean> = emptyList(),
        /** 每道题最近一次是否答错，用于统计错题数 */
        val errorFlags: List<Boolean> = emptyList(),
    ) {
        /**
         * With no answers yet this reports 100; for example, 3 right and 1 wrong gives round(75.0)
         * = 75.
         */
        val accuracy: Int get() {
            val total = rightCount + wrongCount
            return if (total == 0) 100 else Math.round(rightCount.toDouble() / total * 100).toInt()
        }
        val current: ChoiceQuestion? get() = questions.getOrNull(currentIndex)
    }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var timerJob: Job? = null
    private var advanceJob: Job? = null
    private var backJob: Job? = null
    private var backRequested = false

    /**
     * Pending advance and back jobs are cancelled first, so a reload is not overtaken by a move or
     * pop scheduled in the previous round.
     */
    fun load(detailGuids: List<String>, activeWordId: String = "") {
        viewModelScope.launch {
            advanceJob?.cancel()
            backJob?.cancel()
            _state.value = _state.value.copy(isLoading = true)

            val words = StudyGameLoader.loadWords(detailGuids)
            // With fewer than four words, four distinct options cannot be built, so the previous
            // questions stay in place and only the loading flag is cleared.
            if (words.size < 4) {
                _state.value = _state.value.copy(isLoading = false)
                return@launch
            }

            val allTranslations = words.map { it.translation }
            val allNames = words.map { it.name }

            val questions = words.map { word ->
                val pool = if (satype == "en") allTranslations else allNames
                val correctStr = if (satype == "en") word.translation else word.name
                // Every copy equal to the correct string is filtered out, so the answer appears
                // once among the options. If other words share text with each other, duplicate or
                // fewer distractors can result.
                val distractors = pool.filter { it != correctStr }.shuffled().take(3).toMutableList()
                distractors.add(correctStr)
                distractors.shuffle()
                ChoiceQuestion(
                    word = word,
                    options = distractors,
                    correctIndex = distractors.indexOf(correctStr).coerceAtLeast(0),
                )
            }

            // An activeWordId that matches nothing, such as the empty default, gives -1, which is
            // coerced to start at question 0.
            val startIndex = questions.indexOfFirst { it.word.detailGuid == activeWordId }.coerceAtLeast(0)
            _state.value = _state.value.copy(
                questions = questions, currentIndex = startIndex, selectedIndex = null,
                showResult = false, rightCount = 0, wrongCount = 0, practicedCount = 0,
                isLoading = false,
                correctFlags = List(questions.size) { false },
                errorFlags = List(questions.size) { false },
            )
            // This re-arms the automatic return for the new round.
            backRequested = false
            startCountdown()
        }
    }

    fun selectOption(index: Int) {
        val state = _state.value
        if (state.showResult) return
        val question = state.current ?: return
        val isCorrect = index == question.correctIndex

        // A correct flag, once set, is never cleared, but the error flag follows the latest
        // attempt. For example, a wrong answer followed by a right one on the same question moves
        // wrongCount from 1 back to 0.
        val nextCorrectFlags = state.correctFlags.toMutableList()
        if (isCorrect && state.currentIndex in nextCorrectFlags.indices) {
            nextCorrectFlags[state.currentIndex] = true
        }
        val nextErrorFlags = state.errorFlags.toMutableList()
        if (state.currentIndex in nextErrorFlags.indices) {
            nextErrorFlags[state.currentIndex] = !isCorrect
        }

        _state.value = state.copy(
            selectedIndex = index, showResult = true,
            rightCount = nextCorrectFlags.count { it },
            wrongCount = nextErrorFlags.count { it },
            practicedCount = state.practicedCount + 1,
            correctFlags = nextCorrectFlags,
            errorFlags = nextErrorFlags,
        )

        // The report runs in its own coroutine, so the state update above does not wait for it.
        viewModelScope.launch {
            StudyGameReporter.report(question.word.bookId, question.word.detailId, satype, isCorrect)
        }

        // The timer is stopped so it cannot also fire onTimeout for this question; the showResult
        // check is a second guard against that.
        timerJob?.cancel()
        GuidingAudioPlayer.play(if (isCorrect) "right" else "wrong")
        if (isCorrect) {
            ToastManager.success("答对了，再接再厉吧")
        } else {
            ToastManager.error("错了哦，稍后再来一遍吧")
        }
        // Only one pending advance exists at a time, because any earlier one is cancelled before
        // it is replaced.
        advanceJob?.cancel()
        advanceJob = viewModelScope.launch {
            delay(TOAST_DURATION_MS)
            nextQuestion()
        }
    }

    private fun nextQuestion() {
        val state = _state.value
        // The current question is excluded, so a question is only repeated immediately when it is
        // the sole one left.
        val candidates = state.questions.indices
            .filter { it != state.currentIndex && state.correctFlags.getOrNull(it) != true }

        if (candidates.isEmpty()) {
            val currentCorrect = state.correctFlags.getOrNull(state.currentIndex) == true
            // Only the current question is still open and it was missed, so it is shown again with
            // a fresh timer.
            if (!currentCorrect) {
                _state.value = state.copy(selectedIndex = null, showResult = false)
                startCountdown()
            } else {
                timerJob?.cancel()
                ToastManager.success("恭喜你，已经全部答对了")
                // backRequested makes sure only one delayed pop is scheduled, even if nextQuestion
                // runs again after everything is correct.
                if (!backRequested) {
                    backRequested = true
                    // The tab and its top route are captured here; after the delay, Router.pop
                    // runs only if both are unchanged.
                    val tabId = Router.activeTab
                    val fallbackRoute = Router.stackFor(tabId)
                        .lastOrNull()
                    backJob?.cancel()
                    backJob = viewModelScope.launch {
                        delay(ALL_CORRECT_BACK_DELAY_MS)
                        // 仅当用户仍停留在本页时才返回
                        if (Router.activeTab == tabId && Router.stackFor(tabId).lastOrNull() == fallbackRoute) Router.pop()
                    }
                }
            }
            return
        }

        val next = candidates.random()
        _state.value = state.copy(currentIndex = next, selectedIndex = null, showResult = false)
        startCountdown()
    }

    private fun onTimeout() {
        val state = _state.value
        // A timeout only raises the error flag and leaves correctFlags untouched, so the question
        // stays eligible to be asked again.
        if (state.showResult) return
        val question = state.current ?: return

        val nextErrorFlags = state.errorFlags.toMutableList()
        if (state.currentIndex in nextErrorFlags.indices) {
            nextErrorFlags[state.currentIndex] = true
        }

        _state.value = state.copy(
            selectedIndex = -1, showResult = true,
            wrongCount = nextErrorFlags.count { it },
            practicedCount = state.practicedCount + 1,
            errorFlags = nextErrorFlags,
        )
        viewModelScope.launch {
            StudyGameReporter.report(question.word.bookId, question.word.detailId, satype, false)
        }
        timerJob?.cancel()
        GuidingAudioPlayer.play("wrong")
        ToastManager.error("错了哦，稍后再来一遍吧")
        advanceJob?.cancel()
        advanceJob = viewModelScope.launch {
            delay(TOAST_DURATION_MS)
            nextQuestion()
        }
    }

    /**
     * The count is checked both before and after each one-second delay, so an outside reset or a
     * count already at zero stops the loop. Cancelling timerJob ends the loop before onTimeout can
     * run.
     */
    private fun startCountdown() {
        timerJob?.cancel()
        _state.value = _state.value.copy(countdown = COUNTDOWN_SECONDS)
        timerJob = viewModelScope.launch {
            while (true) {
                if (_state.value.countdown <= 0) break
                delay(1_000)
                if (_state.value.countdown <= 0) break
                _state.value = _state.value.copy(countdown = _state.value.countdown - 1)
            }
            if (_state.value.countdown <= 0) onTimeout()
        }
    }

    override fun onCleared() {
        timerJob?.cancel()
    }

    /**
     * This stops the timer and any pending advance or pop and clears toasts, but it keeps the quiz
     * state and backRequested as they are.
     */
    fun onLeaveScreen() {
        timerJob?.cancel()
        advanceJob?.cancel()
        advanceJob = null
        backJob?.cancel()
        backJob = null
        ToastManager.clear()
    }
}
