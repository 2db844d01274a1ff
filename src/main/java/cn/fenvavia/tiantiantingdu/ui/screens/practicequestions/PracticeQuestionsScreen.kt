/*
 * Shows a swipeable set of multiple-choice practice questions built from raw question records. A
 * one-time effect turns the records into PracticeQuestionVM entries and fills a snapshot list. It
 * puts the record whose guid matches currentGuid first and shuffles each question's options. The
 * counters and the question card both read that list. A shared currentIndex moves only through
 * nextTopic and prevTopic, triggered by horizontal swipes, the arrow buttons or a correct answer.
 * The VM fields and option lists are plain mutable values, so each change to them is followed by
 * bumping optionRefreshKey, which rebuilds QuestionCard through a key block so it reads the new
 * values.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.practicequestions

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── VM 数据类 ──────────────────────────────────────────
internal data class PracticeQuestionVM(
    val guid: String,
    val title: String,
    val options: MutableList<PracticeOption>,
    var hasAnalysis: Boolean = false,
    var showAnalysis: Boolean = false,
    var currentAnalysis: String = ""
)

/**
 * Both parameters are read only inside LaunchedEffect(Unit), so the list is built once when the
 * screen enters composition; new arguments passed on later recompositions do not rebuild it.
 */
@Composable
fun PracticeQuestionsScreen(
    questionsData: List<PracticeQuestionRaw>,
    currentGuid: String?
) {
    /**
     * Empty until the effect below fills it, so on the first frames the counters read "1 / 0" and
     * the content area shows only the arrows.
     */
    val list = remember { mutableStateListOf<PracticeQuestionVM>() }
    /**
     * Index into list, kept within 0..list.size - 1 by nextTopic and prevTopic. Both counters, the
     * arrows' enabled flags and the content area read it.
     */
    val currentIndex = remember { mutableIntStateOf(0) }
    val autoScrollScope = rememberCoroutineScope()
    /**
     * Exists only to change the key around QuestionCard; PracticeQuestionVM vars and its options
     * MutableList are not snapshot state, so writing them alone would not redraw the card.
     */
    val optionRefreshKey = remember { mutableIntStateOf(0) }

    // 构建 ViewModel 列表
    LaunchedEffect(Unit) {
        // With currentGuid "q7" and records q3, q7, q1 the order becomes q7, q1, q3; if nothing
        // matches, all records are sorted by guid, with null guids first. Records sharing the
        // matched guid after the first one land in neither list.
        val first = questionsData.firstOrNull { it.guid == currentGuid }
        val others = questionsData.filter { it.guid != currentGuid }.sortedBy { it.guid }
        val sorted = if (first != null) listOf(first) + others else others
        list.clear()
        sorted.forEach { model ->
            val options = mutableListOf<PracticeOption>()
            // Only keys a to d are read, and null or empty option text is skipped, so a question
            // can have fewer than four options. Correctness compares option text with answer, not
            // the key letter, so several options whose text equals answer would all be marked
            // correct.
            listOf("a", "b", "c", "d").forEach { key ->
                val text = model.optionValue(key)
                if (!text.isNullOrEmpty()) {
                    val analysis = model.analysisValue(key)
                    val isCorrect = text == model.answer
                    options.add(PracticeOption(text, analysis, isCorrect))
                }
            }
            // answer 字段兜底
            val correct = options.firstOrNull { it.isCorrect }
            // When no option text equals answer, answer itself is appended as a correct option
            // with the fixed analysis "正确答案", giving one more option than there are filled keys;
            // with an empty answer no option is correct.
            if (correct == null && !model.answer.isNullOrEmpty()) {
                options.add(PracticeOption(model.answer, "正确答案", true))
            }
            // Shuffled on every build, so option positions differ each time the screen opens; the
            // idx later passed to onOptionClick refers to this shuffled order.
            options.shuffle()
            // Missing guid and name_en become empty strings, and the analysis flags start false
            // with empty text.
            list.add(PracticeQuestionVM(
                guid = model.guid ?: "",
                title = model.name_en ?: "",
                options = options
            ))
        }
        // The matched question sits at position 0, so starting at 0 opens it first.
        currentIndex.intValue = 0
    }

    /**
     * The drag detector sits on the whole column, so a horizontal swipe anywhere, including over
     * the bars, changes the question.
     */
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            // 手势处理
            .pointerInput(Unit) {
                // Reset on each drag start and summed from raw deltas; only the net total at drag
                // end is checked.
                var dragOffset = 0f
                // In pixels, not dp, so the physical distance varies with density; a net drag of
                // -80 px goes to the next question, -40 px does nothing, +80 px goes back.
                val minDragDistance = 60f // 最小滑动距离阈值
                detectHorizontalDragGestures(
                    onDragStart = {
                        dragOffset = 0f
                    },
                    onDragEnd = {
                        if (dragOffset < -minDragDistance) {
                            // 向左滑动，跳转下一题
                            nextTopic(list, currentIndex)
                        } else if (dragOffset > minDragDistance) {
                            // 向右滑动，跳转上一题
                            prevTopic(currentIndex)
                        }
                    },
                    onHorizontalDrag = { _, delta ->
                        dragOffset += delta
                    }
                )
            }
    ) {
        // ── 自定义 NavigationBar ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFBED0FF))
                .statusBarsPadding()
                .height(44.dp)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping the back arrow leaves the screen through Router.pop().
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                tint = Theme.textPrimary,
                modifier = Modifier
                    .size(28.dp)
                    .clickable { Router.pop() }
            )
            // weight(1f) takes the space between the 28 dp icon and the 28 dp spacer, so the
            // centred text lands at the middle of the bar.
            Text(
                text = "同步真题",
                color = Theme.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )
            // 占位保持 title 居中
            Spacer(modifier = Modifier.size(28.dp))
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .background(Color(0xFFBED0FF)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .background(Color(0xFF0A7CFF))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "Practice",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // This spacer and the one after the title have equal weight, so "练习题" sits midway
            // between the label and the counter rather than at the bar's centre.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "练习题",
                color = Theme.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.weight(1f))
            Row(
                modifier = Modifier.padding(end = 10.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                // One-based position: index 0 shows "1".
                Text(
                    text = "${currentIndex.intValue + 1}",
                    color = Theme.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "/${list.size}",
                    color = Theme.textPrimary,
                    fontSize = 15.sp
                )
            }
        }

        // ── 内容区 ──
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // getOrNull draws nothing while the list is empty. Changing either key value discards
            // the old QuestionCard and composes a new one. The new card rereads vm and gets a
            // fresh scroll state, so each question opens scrolled to the top.
            list.getOrNull(currentIndex.intValue)?.let { vm ->
                key(optionRefreshKey.intValue, currentIndex.intValue) {
                    QuestionCard(
                        vm = vm,
                        onAnalysisClick = {
                            if (vm.hasAnalysis) {
                                // Acts only after a wrong pick has set hasAnalysis; a correct pick
                                // clears it, so the link then does nothing.
                                vm.showAnalysis = !vm.showAnalysis
                                optionRefreshKey.intValue++
                            }
                        },
                        onOptionClick = { idx ->
                            onOptionClick(
                                vm = vm, idx = idx,
                                scope = autoScrollScope,
                                refreshKey = optionRefreshKey,
                                list = list,
                                currentIndex = currentIndex
                            )
                        }
                    )
                }
            }

            // ── 底部箭头 ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // This row is centred in the content Box, so the arrows overlay the card at
                // mid-height. Their enabled flags use the same bounds that prevTopic and nextTopic
                // check.
                ArrowButton(
                    isLeft = true,
                    enabled = currentIndex.intValue > 0,
                    onClick = { prevTopic(currentIndex) },
                )
                Spacer(modifier = Modifier.weight(1f))
                ArrowButton(
                    isLeft = false,
                    enabled = currentIndex.intValue < list.size - 1,
                    onClick = { nextTopic(list, currentIndex) },
                )
            }
        }

        // ── 底部页码 ──
        Text(
            text = "${currentIndex.intValue + 1} / ${list.size}",
            color = Color(0xFF333333),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 15.dp)
        )
    }
}

// ── 下一题 ────────────────────────────────────────────
private fun nextTopic(
    list: SnapshotStateList<PracticeQuestionVM>,
    currentIndex: MutableIntState
) {
    // With an empty list, size - 1 is -1 and nothing changes; on the last question the index stays
    // put.
    if (currentIndex.intValue < list.size - 1) {
        currentIndex.intValue++
    }
}

// ── 上一题 ────────────────────────────────────────────
private fun prevTopic(currentIndex: MutableIntState) {
    // Stops at 0, so the first question cannot go further back.
    if (currentIndex.intValue > 0) {
        currentIndex.intValue--
    }
}

// ── 点击选项 ──────────────────────────────────────────
private fun onOptionClick(
    vm: PracticeQuestionVM,
    idx: Int,
    scope: CoroutineScope,
    refreshKey: MutableIntState,
    list: SnapshotStateList<PracticeQuestionVM>,
    currentIndex: MutableIntState,
) {
    // 清除所有选项的选中状态
    vm.options.indices.forEach { i ->
        vm.options[i] = vm.options[i].copy(selected = false)
    }
    // 选中当前
    vm.options[idx] = vm.options[idx].copy(selected = true)

    // Every option has just been replaced by a copy with selected false and the tapped one by a
    // copy with selected true, so exactly one is selected. opt is read after that replacement. The
    // selection stays on the VM, so returning to this question shows the last pick.
    val opt = vm.options[idx]
    // Correct pick: the analysis is closed and disabled and the card redraws the choice in green.
    // The next question is then shown from a coroutine on the screen's scope. On the last question
    // nextTopic leaves the index unchanged and the green choice stays visible.
    if (opt.isCorrect) {
        vm.hasAnalysis = false
        vm.showAnalysis = false
        refreshKey.intValue++
        scope.launch {
            nextTopic(list, currentIndex)
        }
    } else {
        // Wrong pick: the tapped option's analysis becomes the text behind the link, hidden until
        // the user taps it; another wrong pick replaces it and hides it again.
        vm.currentAnalysis = opt.analysis
        vm.hasAnalysis = true
        vm.showAnalysis = false
        refreshKey.intValue++
    }
}

/**
 * Holds no state of its own besides scroll position; it only reads vm, and every change goes back
 * through the two callbacks.
 */
@Composable
private fun QuestionCard(
    vm: PracticeQuestionVM,
    onAnalysisClick: () -> Unit,
    onOptionClick: (Int) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = vm.title,
            color = Theme.textPrimary,
            fontSize = 22.sp,
            textAlign = TextAlign.Center,
            lineHeight = 30.sp,
            modifier = Modifier.padding(top = 40.dp, start = 25.dp, end = 25.dp)
        )

        // While shown, the analysis text takes the link's place, and tapping it again hides it
        // through onAnalysisClick.
        Text(
            text = if (vm.showAnalysis) vm.currentAnalysis else "查看解析",
            color = Color(0xFF0A7CFF),
            fontSize = 15.sp,
            modifier = Modifier
                .padding(vertical = 15.dp)
                .clickable { onAnalysisClick() }
        )

        Column(
            verticalArrangement = Arrangement.spacedBy(15.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Unselected options are grey; a selected correct option is green and a selected wrong
            // one red. At most one option is selected, so at most one box is coloured.
            vm.options.forEachIndexed { index, opt ->
                val bgColor = when {
                    !opt.selected -> Color(0xFFF1F1F1) // 默认背景
                    opt.isCorrect -> Color(0xFFE5FFF2) // 正确背景
                    else -> Color(0xFFFFF0F0) // 错误背景
                }
                val textColor = when {
                    !opt.selected -> Theme.textPrimary
                    opt.isCorrect -> Color(0xFF008C17)
                    else -> Color(0xFFD60000)
                }
                val borderColor = when {
                    !opt.selected -> Color.Transparent
                    opt.isCorrect -> Color(0xFF00D52A)
                    else -> Color(0xFFF40000)
                }
                // Only the selected option gets a border modifier; the others get none rather than
                // a transparent one.
                val boxModifier = if (opt.selected) {
                    Modifier.border(1.dp, borderColor, RoundedCornerShape(5.dp))
                } else Modifier

                // clip comes before background so the fill takes the rounded shape; clickable
                // comes before padding so the padded area is tappable too.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .width(250.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(bgColor)
                        .then(boxModifier)
                        .clickable { onOptionClick(index) }
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                ) {
                    Text(
                        text = opt.text,
                        color = textColor,
                        fontSize = 18.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(40.dp))
    }
}

/**
 * A 44 dp circular button; when disabled it turns grey and clickable(enabled = false) ignores
 * taps.
 */
@Composable
private fun ArrowButton(
    isLeft: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val size = 44.dp
    val shape = CircleShape
    val bgColor = if (enabled) Color(0xFFBED0FF) else Color(0xFFF1F1F1)
    val iconColor = if (enabled) Color(0xFF0A7CFF) else Color.Gray

    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .size(size)
            .clip(shape)
            .background(bgColor)
            .clickable(enabled = enabled) { onClick() },
    ) {
        Icon(
            imageVector = if (isLeft) Icons.AutoMirrored.Filled.KeyboardArrowLeft
                         else Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = iconColor,
            modifier = Modifier.size(18.dp)
        )
    }
}
