/*
 * Runs a six-step word-learning guide for a single word. loadWord fetches the word from
 * WordLearningRepository and publishes a UiState through a StateFlow. The word's availability
 * flags decide which steps the user may enter, and correct answers move the user on to the next
 * enabled step. Step completion is sent to StudyGameReporter at most once per word and step, and
 * toggleCollect flips the word's collected state. Call attachBookId before any reporting happens,
 * or reports fall back to the book id carried in the loaded word data.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.studygames.StudyGameReporter

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 单词学习引导 ViewModel。
 */
class WordLearningViewModel : ViewModel() {

    /**
     * reportStepDone reports "study" on its own, so this set only guards the keys that screens may
     * report explicitly through markStepDone.
     */
    private companion object {
        /**
         * 允许通过 markStepDone 上报完成态的步骤 key。
         */
        val REPORTABLE_STEP_KEYS = setOf("follow", "phonetic", "en", "pursewrite", "charwrite")
    }

    // ── 步骤定义 ──────────────────────────────────────────

    data class Step(val key: String, val name: String, val icon: ImageVector)

    /**
     * A value of zero or below means no book was attached, and reportStepKey then uses the word's
     * own bookId.
     */
    private var currentBookId: Int = 0

    /**
     * The order of this list is the step index order, and it must match the flag order in
     * stepEnabledFor and firstEnabledStep.
     */
    val steps = listOf(
        Step("study", "学习", Icons.AutoMirrored.Filled.MenuBook),
        Step("follow", "跟读", Icons.Filled.Mic),
        Step("choice", "选义", Icons.Outlined.CheckCircle),
        Step("phonetic", "音标", Icons.Filled.GraphicEq),
        Step("spelling", "拼读", Icons.Filled.TextFields),
        Step("spell", "拼写", Icons.Filled.DriveFileRenameOutline),
    )

    // ── 状态 ──────────────────────────────────────────────

    data class UiState(
        val wordData: WordLearningData? = null,
        val currentStep: Int = 0,
        val isCollected: Boolean = false,
        val isLoading: Boolean = true,
        val showNotInLibrary: Boolean = false,
        val errorMessage: String = "",
    )

    // 同一单词同一步骤只上报一次，避免跟读/音标等页面来回切换刷接口。
    private val reportedSteps = mutableSetOf<String>()

    /**
     * The state is only changed by replacing it through copy, so collectors always see a complete
     * snapshot.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    // ── 步骤可用性 ─────────────────────────────────────────

    fun stepEnabled(): List<Boolean> {
        return stepEnabledFor(_state.value.wordData)
    }

    fun stepEnabledFor(d: WordLearningData?): List<Boolean> {
        // With no word loaded, every step is disabled, and the list length still matches steps so
        // index lookups stay in range.
        if (d == null) return List(steps.size) { false }
        val avail = d.availability
        return listOf(
            avail.canStudy,
            avail.canFollow,
            avail.canChoice,
            avail.canPhonetic,
            avail.canSpelling,
            avail.canSpell,
        )
    }

    // ── 加载单词 ──────────────────────────────────────────

    private var loadJob: Job? = null

    fun loadWord(detailGuid: String) {
        // This runs before the state is replaced, so it still sees the previous word's data and
        // can report leaving that word's "study" step.
        reportStepDone(_state.value.currentStep)
        // Only the newest load may write state, so any load still in flight is cancelled.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.value = _state.value.copy(
                isLoading = true,
                errorMessage = "",
                showNotInLibrary = false,
            )
            // An empty guid never reaches the repository and goes straight to the not-in-library
            // view.
            if (detailGuid.isEmpty()) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    showNotInLibrary = true,
                    wordData = null,
                    errorMessage = "缺少单词信息",
                )
                return@launch
            }
            val result = WordLearningRepository.loadWord(detailGuid)
            // If a newer loadWord cancelled this job while the repository call was running, the
            // stale result is dropped here.
            if (!isActive) return@launch
            when (result) {
                is WordLearningRepository.LoadResult.Success -> {
                    // The dedupe set is cleared only on success, so a failed load keeps the
                    // previous word's reported keys.
                    reportedSteps.clear()
                    _state.value = _state.value.copy(
                        isLoading = false,
                        wordData = result.data,
                        isCollected = result.isCollected,
                        showNotInLibrary = false,
                        errorMessage = "",
                        currentStep = firstEnabledStep(result.data),
                    )
                }
                is WordLearningRepository.LoadResult.Error -> {
                    // 加载失败时显示"不在课本"页面
                    _state.value = _state.value.copy(
                        isLoading = false,
                        showNotInLibrary = true,
                        wordData = null,
                        errorMessage = result.message,
                    )
                }
            }
        }
    }

    private fun firstEnabledStep(d: WordLearningData): Int {
        val avail = d.availability
        val flags = listOf(avail.canStudy, avail.canFollow, avail.canChoice, avail.canPhonetic, avail.canSpelling, avail.canSpell)
        // For flags [false, true, true, …] this returns 1. When every flag is false, indexOfFirst
        // gives -1, which is coerced to 0.
        return flags.indexOfFirst { it }.coerceAtLeast(0)
    }

    fun attachBookId(bookId: Int) {
        currentBookId = bookId
    }

    private fun reportStepDone(stepIndex: Int) {
        // An out-of-range index is ignored, and leaving any step other than "study" reports
        // nothing here.
        val stepKey = steps.getOrNull(stepIndex)?.key ?: return
        if (stepKey != "study") {
            // 离开步骤时只上报"学习"步骤，其余步骤由 markStepDone 显式上报。
            return
        }
        reportStepKey(stepKey)
    }

    /**
     * 仅上报 REPORTABLE_STEP_KEYS 中的步骤完成态。
     */
    fun markStepDone(key: String) {
        if (key !in REPORTABLE_STEP_KEYS) return
        reportStepKey(key)
    }

    private fun reportStepKey(key: String) {
        val d = _state.value.wordData ?: return
        val wordId = d.id ?: return
        // For example, currentBookId 0 with d.bookId 7 gives 7. If both are missing or zero, the
        // result is 0 and the next check stops the report.
        val bookId = currentBookId.takeIf { it > 0 } ?: (d.bookId ?: 0)
        if (wordId <= 0 || bookId <= 0) return

        // For word 42 and step "follow" the key is "42#follow". add returns false when the key is
        // already present, which blocks a second report.
        val dedupeKey = "$wordId#$key"
        if (!reportedSteps.add(dedupeKey)) return
        viewModelScope.launch {
            val reported = StudyGameReporter.reportChecked(
                bookId,
                wordId,
                key,
                true,
            )
            if (!reported) {
                // 仅失败允许重试；成功后保持去重，避免用户来回切步骤重复刷接口。
                reportedSteps.remove(dedupeKey)
            }
        }
    }

    // ── 步骤切换 ───────────────────────────────────────────

    fun setStep(idx: Int) {
        val en = stepEnabled()
        // Indexes that are out of range or point at a disabled step are ignored, and the current
        // step stays the same.
        if (idx !in en.indices || !en[idx]) return
        val current = _state.value.currentStep
        if (idx != current) {
            // Leaving the current step is reported only when the step actually changes, so
            // re-selecting the same step reports nothing.
            reportStepDone(current)
        }
        _state.value = _state.value.copy(currentStep = idx)
    }

    /** 检查 step index i 是否已到达（可点击）。 */
    fun isStepReached(idx: Int): Boolean {
        val en = stepEnabled()
        if (en.getOrNull(idx) != true) return false
        // With the current step at 3, an enabled step 1 counts as reached, while step 4 does not.
        return idx <= _state.value.currentStep
    }

    /** 按指定的步骤可用性与当前步骤判断 step 是否已到达 */
    fun isStepReachedFor(idx: Int, enabled: List<Boolean>, currentStep: Int): Boolean {
        if (enabled.getOrNull(idx) != true) return false
        return idx <= currentStep
    }

    /** 检查连接线 i (step i → step i+1) 是否已到达。 */
    fun isConnectorReached(idx: Int): Boolean {
        val en = stepEnabled()
        // Connector 2 is reached only when steps 2 and 3 are both enabled and the current step is
        // past 2.
        return en.getOrNull(idx) == true && en.getOrNull(idx + 1) == true && idx < _state.value.currentStep
    }

    /** 按指定的步骤可用性与当前步骤判断连接线是否已到达 */
    fun isConnectorReachedFor(idx: Int, enabled: List<Boolean>, currentStep: Int): Boolean {
        val a = enabled.getOrNull(idx) == true
        val b = enabled.getOrNull(idx + 1) == true
        return a && b && idx < currentStep
    }

    fun nextEnabledStep(after: Int): Int? {
        val en = stepEnabled()
        // After step 1 with flags [t, t, f, t, …] this returns 3. It returns null when no later
        // step is enabled.
        return (after + 1 until steps.size).firstOrNull { en.getOrNull(it) == true }
    }

    fun prevEnabledStep(before: Int): Int? {
        val en = stepEnabled()
        // This scans downward from the step just before the given one and returns null if none
        // below it is enabled.
        return (before - 1 downTo 0).firstOrNull { en.getOrNull(it) == true }
    }

    // ── 步骤回调：正确后自动切换 ────────────────────────────

    /**
     * 正确 → 延迟 0.45s → 跳到下一个可用步骤
     */
    fun onStepCorrect() {
        // The step is captured before the delay, so the auto-advance can tell whether the user
        // moved on in the meantime.
        val currentAtCallback = _state.value.currentStep
        viewModelScope.launch {
            delay(450L)
            // 用户手动切换优先于回调自动跳转；若当前步骤已变，放弃自动跳转
            if (_state.value.currentStep != currentAtCallback) return@launch
            val next = nextEnabledStep(currentAtCallback)
            if (next != null) {
                // The step being left is reported before the state changes. As with setStep, only
                // "study" actually produces a report.
                reportStepDone(currentAtCallback)
                _state.value = _state.value.copy(currentStep = next)
            }
        }
    }

    /**
     * 拼写正确：提示学习完成
     */
    fun onSpellCorrect() {
        ToastManager.success("学习完成")
    }

    // ── 收藏 ───────────────────────────────────────────────

    fun toggleCollect() {
        val wordId = _state.value.wordData?.id ?: return
        if (wordId <= 0) return
        // The flag is read before the network call, so the toggle and its message are based on the
        // state the user saw when they tapped.
        val currentlyCollected = _state.value.isCollected
        viewModelScope.launch {
            val ok = WordLearningRepository.collectWord(wordId)
            if (ok) {
                _state.value = _state.value.copy(
                    isCollected = !currentlyCollected,
                )
                // The message describes the new state: "已收藏" when the word was not collected
                // before, and "取消收藏" otherwise.
                ToastManager.show(if (!currentlyCollected) "已收藏" else "取消收藏")
            } else {
                ToastManager.show("操作失败")
            }
        }
    }
}
