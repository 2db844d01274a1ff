/*
 * Renders one word's learning flow, reading the word state from WordLearningViewModel and the
 * queue, its briefs and its current index from StudyStore flows. The word shown, currentGuid, is
 * the queue's current entry when the screen belongs to the active queue, and otherwise the word it
 * was opened with. Each change of currentGuid attaches the book ID and reloads the word. The step
 * bar and the step body both read the view model's steps and currentStep. The body reaches
 * WordLearningStepBody through WordLearningScreenContent and WordLearningScreenLambda, and each
 * step's success is reported back to the view model, which advances currentStep.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.core.StudyStore
import cn.fenvavia.tiantiantingdu.core.audio.WordPlaybackCoordinator

/**
 * 单词学习页：顶部导航（返回 / 收藏 / 词表），队列单词条，步骤条（学习 → 跟读 → 选义 → 音标 → 拼读 → 拼写），
 * 当前步骤内容，以及切换单词的词表面板。
 *
 * [mode] 是队列类型（[StudyStore.studyMode]）：当 StudyStore 的队列是这一类型且含有 [wordGuid] 时，
 * 页面显示队列的单词条与词表，切换单词即切换队列的当前 index；否则只学 [wordGuid] 这一个词。
 * [bookId] 为上报学习记录所用的书 ID（空或非数字时用单词自带的书 ID）。
 */
@Composable
fun WordLearningScreen(
    wordGuid: String,
    mode: String,
    bookId: String,
    isModal: Boolean = false,
    onExit: () -> Unit = { Router.pop() },
    viewModel: WordLearningViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    val queue by StudyStore.wordGuidList.collectAsState()
    val briefs by StudyStore.wordBriefList.collectAsState()
    val queueIndex by StudyStore.currentWordIndex.collectAsState()
    // The popup always studies only its own word.
    val inQueue = !isModal && StudyStore.studyMode == mode && wordGuid in queue
    // An index outside the queue falls back to wordGuid; for example, with queue [a, b, c], index
    // 1 shows b, while index 5 shows wordGuid.
    val currentGuid = if (inQueue) queue.getOrNull(queueIndex) ?: wordGuid else wordGuid
    var listSheetVisible by remember { mutableStateOf(false) }

    // Entering with a word of the queue makes it the queue's current word.
    LaunchedEffect(wordGuid) {
        // inQueue means wordGuid is in queue, so indexOf is non-negative here. The effect is keyed
        // on wordGuid alone, so recomposition never resets an index the user has since changed.
        if (inQueue) StudyStore.setCurrentWordIndex(queue.indexOf(wordGuid))
    }
    // Keyed on currentGuid, so picking another queue word from the tab bar or the sheet reloads
    // it, with the book ID attached again first.
    LaunchedEffect(currentGuid) {
        // A bookId that is empty or not numeric is passed on as 0.
        viewModel.attachBookId(bookId.toIntOrNull() ?: 0)
        viewModel.loadWord(currentGuid)
    }
    DisposableEffect(Unit) { WordLearningScreenDispose() }

    val data = state.wordData
    // One flag per step, indexed like viewModel.steps; the step bar, the content and the reached
    // checks all read this list.
    val enabled = viewModel.stepEnabledFor(data)
    // This is null when currentStep has no matching step, and then no word masking applies.
    val stepKey = viewModel.steps.getOrNull(state.currentStep)?.key

    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        // The modal is drawn inside another screen and gets no status-bar inset; the full-screen
        // form pads below the status bar.
        Column(modifier = Modifier.fillMaxSize().then(if (isModal) Modifier else Modifier.statusBarsPadding())) {
            // ── 顶部导航
            Row(
                modifier = Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.ChevronLeft, contentDescription = "返回",
                    modifier = Modifier.size(28.dp).clickable(onClick = onExit),
                    tint = Color(0xFF1A1A1A),
                )
                Spacer(Modifier.weight(1f))
                Text("单词学习", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF1A1A1A))
                Spacer(Modifier.weight(1f))
                // The star can only be toggled once word data has loaded, so toggleCollect always
                // acts on a loaded word.
                Icon(
                    if (state.isCollected) Icons.Filled.Star else Icons.Filled.StarOutline,
                    contentDescription = if (state.isCollected) "取消收藏" else "收藏",
                    modifier = Modifier.size(24.dp).clickable(enabled = data != null) { viewModel.toggleCollect() },
                    tint = if (state.isCollected) Color(0xFFFFB400) else Color(0xFF999999),
                )
                // The list button shows only for a queue; a single word has no list to pick from.
                if (inQueue) {
                    Spacer(Modifier.width(12.dp))
                    Icon(
                        Icons.AutoMirrored.Filled.List, contentDescription = "词表",
                        modifier = Modifier.size(24.dp).clickable { listSheetVisible = true },
                        tint = Color(0xFF1A1A1A),
                    )
                }
            }

            // ── 队列单词条（拼写类步骤隐藏词面，避免泄露答案）
            if (inQueue && briefs.isNotEmpty()) {
                // Hides the words in the tab bar during the three steps where the answer is the
                // word's spelling or sound; any other step shows them.
                val maskWord = stepKey == "spell" || stepKey == "spelling" || stepKey == "phonetic"
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The key joins the position and the guid, so a guid that appears twice in the
                    // queue still yields distinct keys, such as 0#g and 3#g.
                    items(
                        count = briefs.size,
                        key = WordTabBarItemKey({ i, w: StudyStore.WordBrief -> "$i#${w.guid}" }, briefs),
                        contentType = WordTabBarContentType(briefs),
                    ) { index ->
                        WordTabBarItemContent(briefs, index, queueIndex, { StudyStore.setCurrentWordIndex(it) }, maskWord)
                    }
                }
            }

            // ── 步骤条
            if (data != null) {
                // The step bar needs loaded data because the enabled flags come from it.
                StepBar(viewModel, enabled, state.currentStep)
            }

            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Order matters: loading wins over everything, so an error message only shows once
                // loading has finished, under the not-in-library text.
                when {
                    state.isLoading -> CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center), color = Color(0xFF2E7BFF),
                    )
                    state.showNotInLibrary || data == null -> Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("该单词不在课本词库中", fontSize = 15.sp, color = Color(0xFF666666))
                        if (state.errorMessage.isNotEmpty()) {
                            Text(state.errorMessage, fontSize = 13.sp, color = Color(0xFF999999))
                        }
                    }
                    else -> {
                        // playEpoch and retryCount are fixed at 0 here, so from this screen the
                        // step restarts only on a new word or a new step.
                        val content = WordLearningScreenContent(
                            viewModel, data,
                            selectedTabPrev = viewModel.prevEnabledStep(state.currentStep) != null,
                            selectedTabCurrent = enabled.getOrNull(state.currentStep) == true,
                            selectedTabKey = state.currentStep,
                            playEpoch = 0,
                            speedSliderVisible = false,
                            wordPinned = inQueue,
                            onOpenPostcard = {},
                            onPublishPostcard = {},
                            onOpenNotes = {},
                            onPublishNote = {},
                            listSheetVisible = listSheetVisible,
                            retryCount = 0,
                            speedKey = 0,
                            songPlayMode = 0,
                        )
                        // WordLearningScreenContent is the composable body as a Function2 of composer and
                        // change flags, which is how a composable function value is called.
                        @Suppress("UNCHECKED_CAST")
                        (content as @Composable () -> Unit)()
                    }
                }
            }
        }

        // ── 词表面板：点选即切换当前单词
        if (listSheetVisible && inQueue) {
            // The scrim sits above the page and below the sheet; it takes every tap without a
            // ripple and closes the sheet.
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        listSheetVisible = false
                    },
            )
            // The sheet is declared after the scrim, so it draws above it and its taps don't reach
            // the scrim.
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.6f)
                    .background(Color.White),
            ) {
                Text(
                    "单词列表（${briefs.size}）", fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(16.dp),
                )
                // Picking a row moves the queue's index and closes the sheet; the new index
                // changes currentGuid, which reloads the word.
                val itemContent = WordListSheetItemContent(briefs, queueIndex) { i ->
                    StudyStore.setCurrentWordIndex(i)
                    listSheetVisible = false
                }
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // Same position-plus-guid key as the tab bar, so repeated guids stay distinct.
                    items(
                        count = briefs.size,
                        key = WordListSheetItemKey({ i, w: StudyStore.WordBrief -> "$i#${w.guid}" }, briefs),
                        contentType = WordListSheetContentType(briefs),
                    ) { index -> itemContent(this, index) }
                }
            }
        }
    }
}

/** 步骤条：可用步骤可点；已到达的步骤与连接线高亮。 */
@Composable
private fun StepBar(viewModel: WordLearningViewModel, enabled: List<Boolean>, currentStep: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        viewModel.steps.forEachIndexed { i, step ->
            val reached = viewModel.isStepReachedFor(i, enabled, currentStep)
            // A step with no flag in enabled counts as disabled, both for clicks and for colour.
            val on = enabled.getOrNull(i) == true
            Column(
                modifier = Modifier.clickable(enabled = on) { viewModel.setStep(i) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Reached takes precedence over enabled; a step that is neither gets the grey
                // fill.
                Box(
                    modifier = Modifier.size(30.dp).clip(CircleShape)
                        .background(if (reached) Color(0xFF2E7BFF) else if (on) Color(0xFFE9F1FF) else Color(0xFFF3F3F3)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        step.icon, contentDescription = null, modifier = Modifier.size(18.dp),
                        tint = if (reached) Color.White else if (on) Color(0xFF2E7BFF) else Color(0xFFCCCCCC),
                    )
                }
                // The label is highlighted by being the current step, not by being reached, so
                // earlier reached steps keep a plain label.
                Text(
                    step.name, fontSize = 11.sp,
                    color = if (i == currentStep) Color(0xFF2E7BFF) else if (on) Color(0xFF666666) else Color(0xFFCCCCCC),
                )
            }
            // Draws a connector between each pair of steps, n−1 in all; weight(1f) splits the
            // spare width evenly among them.
            if (i < viewModel.steps.size - 1) {
                Box(
                    modifier = Modifier.weight(1f).height(2.dp).padding(horizontal = 2.dp)
                        .background(if (viewModel.isConnectorReachedFor(i, enabled, currentStep)) Color(0xFF2E7BFF) else Color(0xFFE5E5E5)),
                )
            }
        }
    }
}

/**
 * The body of [WordLearningScreenContent]: the current step ([selectedTabKey] indexes
 * [WordLearningViewModel.steps]) for [data]. Each step's success reports that step
 * ([WordLearningViewModel.markStepDone]) and, but for follow-reading, whose score and takes stay to
 * be heard, moves on to the next available one; a right spelling ends the word. [playEpoch] and
 * [retryCount] restart the step when they change. The other values are the screen's state at the
 * time and don't change what the step draws.
 */
internal fun WordLearningScreenLambda(
    viewModel: WordLearningViewModel,
    data: WordLearningData,
    @Suppress("UNUSED_PARAMETER") selectedTabPrev: Boolean,
    @Suppress("UNUSED_PARAMETER") selectedTabCurrent: Boolean,
    selectedTabKey: Int,
    playEpoch: Int,
    @Suppress("UNUSED_PARAMETER") speedSliderVisible: Boolean,
    @Suppress("UNUSED_PARAMETER") wordPinned: Boolean,
    @Suppress("UNUSED_PARAMETER") onOpenPostcard: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onPublishPostcard: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onOpenNotes: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onPublishNote: () -> Unit,
    @Suppress("UNUSED_PARAMETER") listSheetVisible: Boolean,
    retryCount: Int,
    @Suppress("UNUSED_PARAMETER") speedKey: Int,
    @Suppress("UNUSED_PARAMETER") songPlayMode: Int,
    composer: Composer,
    changed: Int,
) {
    // Wraps the step body as a composable lambda so it can be invoked with the caller's composer
    // and change flags.
    val body: @Composable () -> Unit = { WordLearningStepBody(viewModel, data, selectedTabKey, playEpoch, retryCount) }
    @Suppress("UNCHECKED_CAST")
    (body as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * Draws the step at stepIndex for data; index 0 of steps is stepIndex 0.
 */
@Composable
private fun WordLearningStepBody(
    viewModel: WordLearningViewModel,
    data: WordLearningData,
    stepIndex: Int,
    playEpoch: Int,
    retryCount: Int,
) {
    // A step index outside the list draws nothing.
    val stepKey = viewModel.steps.getOrNull(stepIndex)?.key ?: return
    // Reports the step, then lets the view model move on; the report always comes before the move.
    fun done(reportKey: String) {
        viewModel.markStepDone(reportKey)
        viewModel.onStepCorrect()
    }
    // Keying on the word, the step and the retry count drops each step view's remembered state,
    // such as typed letters or a chosen option, whenever any of them changes.
    androidx.compose.runtime.key(data.guid, stepKey, retryCount) {
        // The report keys differ from the step keys: choice reports en, spelling reports
        // pursewrite and spell reports charwrite. Spell finishes through onSpellCorrect instead of
        // onStepCorrect, and a key not listed draws nothing.
        when (stepKey) {
            "study" -> StudyStepView(data, playEpoch)
            "follow" -> FollowStepView(data) { viewModel.markStepDone("follow") }
            "choice" -> ChoiceStepContent(
                wordName = data.wordName,
                phonetic = data.wordSymbolEn ?: data.wordSymbolUs.orEmpty(),
                audio = data.wordVoiceEn ?: data.wordVoiceUs.orEmpty(),
                options = data.choiceOptions,
                onCorrect = { done("en") },
            )
            "phonetic" -> PhoneticStepView(data) { done("phonetic") }
            "spelling" -> SpellingStepContent(
                wordName = data.wordName,
                syllableData = data.enSyllableSplitData,
                onCorrect = { done("pursewrite") },
            )
            "spell" -> SpellStepContent(
                wordName = data.wordName,
                phonetic = data.wordSymbolEn ?: data.wordSymbolUs.orEmpty(),
                translationList = data.wordBookTranslateList,
                audioKey = data.wordVoiceEn ?: data.wordVoiceUs,
                onCorrect = {
                    viewModel.markStepDone("charwrite")
                    viewModel.onSpellCorrect()
                },
            )
        }
    }
}

/** 学习步骤：单词、英/美音标（点按发音）、释义与例句（点按朗读）；进入时先读一遍单词。 */
@Composable
private fun StudyStepView(word: WordLearningData, playEpoch: Int) {
    // The key of whatever is playing; a line highlights only when its own key matches.
    val activeKey by WordPlaybackCoordinator.activeKey.collectAsState()
    DisposableEffect(word.guid) { StudyStepViewDisposable() }
    // The keys carry the word's guid, so a highlight left from the previous word never matches
    // this word's lines.
    val enKey = "study.en.${word.guid}"
    val usKey = "study.us.${word.guid}"
    // Reads the word on entry and again whenever playEpoch changes, falling back to the US
    // recording when there is no British one.
    LaunchedEffect(word.guid, playEpoch) {
        WordPlaybackCoordinator.playWithFlash(enKey, word.wordVoiceEn ?: word.wordVoiceUs)
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Spacer(Modifier.height(15.dp))
        DashedWordCard(wordName = word.wordName)
        // A British line shows only for a non-empty symbol; its tap plays only the British
        // recording, with no US fallback.
        word.wordSymbolEn?.takeIf { it.isNotEmpty() }?.let {
            GrayPhoneticLine("英 $it", activeKey == enKey) { WordPlaybackCoordinator.playWithFlash(enKey, word.wordVoiceEn) }
        }
        word.wordSymbolUs?.takeIf { it.isNotEmpty() }?.let {
            GrayPhoneticLine("美 $it", activeKey == usKey) { WordPlaybackCoordinator.playWithFlash(usKey, word.wordVoiceUs) }
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Each translation gets its own line, in list order.
            word.wordBookTranslateList.forEach { Text(it, fontSize = 15.sp, color = Color(0xFF333333)) }
        }
        // The sentence key holds its index and the word's guid, so each sentence highlights
        // separately.
        word.bookWordsSentencesDataList.forEachIndexed { i, s ->
            val key = "study.sentence.$i.${word.guid}"
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)
                    .clickable { WordPlaybackCoordinator.playWithFlash(key, s.textVoiceEn) },
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each word of the sentence in its own colour; the plain sentence when it has no words.
                    Text(
                        buildAnnotatedString {
                            // The plain name is used only when there are no coloured words;
                            // otherwise the words alone make up the text.
                            if (s.textList.isEmpty()) append(s.name.orEmpty())
                            // A word with an empty colour falls back to 1A1A1A.
                            s.textList.forEachIndexed { j, w ->
                                withStyle(SpanStyle(color = colorFromHex(w.wordsColor.ifEmpty { "1A1A1A" }))) {
                                    append(if (j == 0) w.words else " ${w.words}")
                                }
                            }
                        },
                        fontSize = 15.sp,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    // The speaker icon is shown only for sentences that have a recording, and it
                    // pulses while that sentence plays.
                    if (!s.textVoiceEn.isNullOrEmpty()) SpeakerIcon(pulsing = activeKey == key)
                }
                // The Chinese line is shown only when it is non-empty.
                s.textCh?.takeIf { it.isNotEmpty() }?.let { Text(it, fontSize = 13.sp, color = Color(0xFF999999)) }
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}
