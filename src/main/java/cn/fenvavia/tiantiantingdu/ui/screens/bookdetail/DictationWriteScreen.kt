/*
 * Shows a chapter's sentences one per page so they can be dictated or written from memory, with
 * words that can be covered by a coloured block. The view model loads the data and owns all state:
 * sentences, the current index, the hidden-word map and the play flag. The pager and currentIndex
 * are synced both ways, each index change auto-plays that sentence, and teardown runs when the
 * screen leaves composition and again when the back arrow is used. Word taps and the bottom
 * controls only forward to view-model methods.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * Screen-local greys: dwGray5 is the progress-bar track, dwGray3 tints disabled skip icons,
 * dwSecondary is the "/total" count and the Chinese translation.
 */
private val dwGray5 = Color(0xFFE5E5EA)
private val dwGray3 = Color(0xFFC7C7CC)
private val dwSecondary = Color(0xFF8E8E93)

@Composable
fun DictationWriteScreen(
    chapterGuid: String,
    mode: String,
    startIndex: Int,
    viewModel: DictationWriteViewModel = viewModel(),
) {
    // Any new state emitted by the view model recomposes the whole screen.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current

    // Keyed on chapterGuid only, so a change to mode or startIndex alone does not reload the data.
    LaunchedEffect(chapterGuid) { viewModel.loadData(context, chapterGuid, mode, startIndex) }
    // The Unit key runs this once per entry; because the back arrow also calls teardown before
    // popping, that path calls it twice.
    DisposableEffect(Unit) { onDispose { viewModel.teardown() } }

    // "dictation" gets the dictation title and any other mode string gets the write title, while
    // isWriteMode below is true only for exactly "write".
    val title = if (mode == "dictation") "句子听写" else "句子默写"

    Column(Modifier.fillMaxSize().statusBarsPadding().background(Color.White)) {
        // 顶部栏
        Box(Modifier.fillMaxWidth().height(44.dp)) {
            Text(title, Modifier.align(Alignment.Center), color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                tint = Theme.textPrimary,
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 16.dp).size(26.dp)
                    .clickableNoRipple { viewModel.teardown(); Router.pop() },
            )
        }

        // An empty sentence list doubles as the loading state, so the spinner stays until the view
        // model supplies at least one sentence.
        if (state.sentences.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
            }
        } else {
            // The pager is created only once sentences exist, so initialPage picks up the index
            // the view model set during loading; the count lambda always reads the latest list
            // size.
            val pagerState = rememberPagerState(initialPage = state.currentIndex) { state.sentences.size }
            // 翻页 → viewModel.setIndex（用户手势左右滑）
            LaunchedEffect(pagerState.currentPage) {
                // The inequality check breaks the loop with the effect below: once a programmatic
                // scroll lands, page and index already match, so setIndex is not called back.
                if (pagerState.currentPage != state.currentIndex) {
                    viewModel.setIndex(pagerState.currentPage)
                }
            }
            // currentIndex 变化 → 翻页
            LaunchedEffect(state.currentIndex) {
                // This effect also starts the first time this branch composes, so the opening
                // sentence is played as soon as the data arrives.
                if (pagerState.currentPage != state.currentIndex) {
                    pagerState.animateScrollToPage(state.currentIndex)
                }
                // 自动播放当前句
                viewModel.playCurrentSentence(true)
            }
            // Each page reads its own sentence and its own hidden-word map, and a missing map
            // means no word on that page is covered.
            HorizontalPager(state = pagerState, modifier = Modifier.weight(1f).fillMaxWidth()) { i ->
                val sentence = state.sentences[i]
                // The tap lambda captures page i, so taps are reported for the page that was
                // tapped, which is not necessarily currentIndex during a swipe.
                SentenceCard(
                    sentence = sentence,
                    index = i,
                    total = state.sentences.size,
                    hiddenStates = state.hiddenState[i] ?: emptyMap(),
                    isWriteMode = mode == "write",
                    onWordTap = { j -> viewModel.onWordTap(i, j) },
                )
            }
        }

        // 底部播放控制：上一句 / 播放·暂停 / 下一句
        BottomController(
            isPlaying = state.isPlaying,
            isFirst = state.currentIndex == 0,
            isLast = state.currentIndex == state.sentences.size - 1,
            onPrevious = { viewModel.previous() },
            onTogglePlay = { viewModel.togglePlay() },
            onNext = { viewModel.next() },
        )
    }
}

@Composable
private fun SentenceCard(
    sentence: DictationSentence,
    index: Int,
    total: Int,
    hiddenStates: Map<Int, Boolean>,
    isWriteMode: Boolean,
    onWordTap: (Int) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // 顶部 序号 / 总数
        Row(Modifier.fillMaxWidth().padding(top = 20.dp), verticalAlignment = Alignment.Bottom) {
            // The page number is shown 1-based.
            Text("${index + 1}", color = Theme.primary, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Text("/$total", color = dwSecondary, fontSize = 14.sp, modifier = Modifier.padding(bottom = 4.dp))
            Spacer(Modifier.weight(1f))
        }

        // 进度条
        Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(dwGray5)) {
            // The fill fraction is (index + 1) / total, so page index 2 of 5 fills 3/5 = 0.6 of
            // the track; coerceAtLeast(1) avoids dividing by zero if total is 0.
            Box(
                Modifier.fillMaxHeight()
                    .fillMaxWidth(((index + 1).toFloat() / total.coerceAtLeast(1)))
                    .clip(RoundedCornerShape(2.dp)).background(Theme.primary),
            )
        }

        // 英文单词流式排版（隐藏词以色块覆盖）
        FlexibleWordsView(
            words = sentence.wordList,
            hiddenStates = hiddenStates,
            isWriteMode = isWriteMode,
            onWordTap = onWordTap,
        )

        // 中文释义
        Text(sentence.zh, color = dwSecondary, fontSize = 14.sp, lineHeight = 18.sp)

        // This leaves 80dp of scroll room below the translation.
        Spacer(Modifier.height(80.dp))
    }
}

/** 流式排版单词，点击单词回调 onWordTap。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlexibleWordsView(
    words: List<String>,
    hiddenStates: Map<Int, Boolean>,
    isWriteMode: Boolean,
    onWordTap: (Int) -> Unit,
) {
    // Words wrap onto new lines as width runs out, with 6dp between words and 8dp between lines.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        words.forEachIndexed { i, word ->
            val hidden = hiddenStates[i] == true
            // The box's vertical padding is larger in write mode (4dp against 2dp), so each row of
            // words is taller there.
            Box(
                modifier = Modifier.padding(horizontal = 6.dp, vertical = if (isWriteMode) 4.dp else 2.dp)
                    .clickableNoRipple { onWordTap(i) },
                contentAlignment = Alignment.Center,
            ) {
                // 始终布局真实单词；隐藏时用色块覆盖遮住
                Text(
                    text = word,
                    color = Theme.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    softWrap = false,
                )
                // The real word is still laid out under the block, so covering or uncovering a
                // word never changes the box size or reflows the row.
                if (hidden) {
                    // extra is how far the block overhangs the word's box above and below: 0dp in
                    // write mode and 2dp otherwise.
                    val extra = if (isWriteMode) 0.dp else 2.dp
                    Box(
                        Modifier.matchParentSize().layout { measurable, constraints ->
                            val e = extra.roundToPx()
                            // The block is measured 2e taller than the box, but it reports the box
                            // height and is placed e higher. For a 30px-high word with e = 2, it
                            // draws from -2 to 32 while the layout still sees 30px.
                            val p = measurable.measure(constraints.copy(minHeight = constraints.minHeight + 2 * e, maxHeight = constraints.maxHeight + 2 * e))
                            layout(p.width, p.height - 2 * e) { p.place(0, -e) }   // 覆盖单词位置
                        }
                            .clip(RoundedCornerShape(4.dp))
                            .background(Theme.primary),
                    )
                }
            }
        }
    }
}

@Composable
private fun BottomController(
    isPlaying: Boolean,
    isFirst: Boolean,
    isLast: Boolean,
    onPrevious: () -> Unit,
    onTogglePlay: () -> Unit,
    onNext: () -> Unit,
) {
    // Three equal-weight cells keep the play button centred whatever the skip icons do.
    Row(
        modifier = Modifier.fillMaxWidth().navigationBarsPadding().background(Color.White).padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 上一句
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            Icon(
                Icons.Filled.SkipPrevious, contentDescription = "上一句",
                tint = if (isFirst) dwGray3 else Theme.textPrimary,
                modifier = Modifier.size(24.dp).let { if (isFirst) it else it.clickableNoRipple(onClick = onPrevious) },
            )
        }
        // 播放/暂停
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // The play/pause icon is always tappable, and its image follows isPlaying.
            Icon(
                if (isPlaying) Icons.Filled.PauseCircle else Icons.Filled.PlayCircle,
                contentDescription = "播放",
                tint = Theme.primary,
                modifier = Modifier.size(44.dp).clickableNoRipple(onClick = onTogglePlay),
            )
        }
        // 下一句
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            Icon(
                Icons.Filled.SkipNext, contentDescription = "下一句",
                tint = if (isLast) dwGray3 else Theme.textPrimary,
                modifier = Modifier.size(24.dp).let { if (isLast) it else it.clickableNoRipple(onClick = onNext) },
            )
        }
    }
}
