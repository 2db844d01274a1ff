/*
 * Renders the chapter follow-read screen: it collects the view model's state, loads data whenever
 * the chapter id changes, and shows a title bar, optional chapter chips, a horizontal pager of
 * sentence cards and a bottom bar for the original audio, recording and the user's own take. The
 * pager and the view model's current index are kept in step in both directions: swipes report back
 * through onPageChanged, and index changes made by the view model scroll the pager. The cover mode
 * and the score-dialog flag live here and reach every page through one shared sentence page
 * object. Recording needs the microphone permission, which is requested on first use.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * 章节跟读：逐句听原音、录音、评分（逐词得分），可左右翻句、切换章节。
 */
@Composable
fun BookFollowReadScreen(
    chapterGuid: String,
    bookGuid: String,
    bookName: String,
    startIndex: Int,
    viewModel: BookFollowReadViewModel = viewModel(),
) {
    // The State holder itself is kept, not just its value, so the remembered sentence page can
    // read the latest state on each recomposition.
    val stateHolder = viewModel.state.collectAsState()
    val state = stateHolder.value
    val context = LocalContext.current
    // Cover mode shared by all pages: 0 shows both lines, 1 masks English, 2 masks Chinese, so it
    // persists while paging between sentences.
    val coverIndex = remember { mutableIntStateOf(0) }
    val showScoreDetail = remember { mutableStateOf(false) }
    // On grant, recording starts at once through beginRecording; a denial does nothing.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.beginRecording()
    }

    // Keyed only on chapterGuid: a change to bookGuid or startIndex alone does not reload.
    LaunchedEffect(chapterGuid) { viewModel.loadData(context, chapterGuid, bookGuid, startIndex) }
    // The block's last expression must be the onDispose result, which BookFollowReadDisposable
    // supplies for this view model.
    DisposableEffect(Unit) { BookFollowReadDisposable(viewModel) }

    // Falls back from the current chapter's name to bookName, then to "跟读" when bookName is empty,
    // e.g. before chapters load.
    val title = state.chapters.getOrNull(state.currentChapterIndex)?.name ?: bookName.ifEmpty { "跟读" }
    Column(Modifier.fillMaxSize().statusBarsPadding().background(Color.White)) {
        Box(Modifier.fillMaxWidth().height(44.dp)) {
            Text(title, Modifier.align(Alignment.Center), color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = "返回",
                tint = Theme.textPrimary,
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 16.dp).size(26.dp)
                    .clickableNoRipple { Router.pop() },
            )
        }
        // 章节切换
        if (state.chapters.size > 1) {
            // Chips scroll horizontally so any number of chapters fits in one row.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                state.chapters.forEachIndexed { i, chapter ->
                    val selected = i == state.currentChapterIndex
                    Text(
                        chapter.name,
                        color = if (selected) Color.White else Theme.textSecondary,
                        fontSize = 13.sp,
                        modifier = Modifier.clip(RoundedCornerShape(Theme.radiusPill))
                            .background(if (selected) Theme.primary else Theme.fieldBackground)
                            .clickableNoRipple { viewModel.switchChapter(i) }
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                    )
                }
            }
        }

        // With no sentences the spinner shows only while loading; an empty, finished load leaves a
        // blank area, and weight(1f) still pins the bottom bar down.
        if (state.sentences.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                if (state.loading) CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
            }
        } else {
            // initialPage is used only on first composition; later index changes arrive through
            // the effect below, while the count lambda rereads the sentence list size.
            val pagerState = rememberPagerState(initialPage = state.currentIndex) { state.sentences.size }
            // Reports every settled page to the view model, including the initial one.
            LaunchedEffect(pagerState.currentPage) { viewModel.onPageChanged(pagerState.currentPage) }
            // Keyed on sentences as well, so a chapter switch re-syncs even when the index stays
            // the same; the page check avoids a scroll loop when the swipe itself set the index.
            LaunchedEffect(state.currentIndex, state.sentences) {
                if (pagerState.currentPage != state.currentIndex) pagerState.animateScrollToPage(state.currentIndex)
            }
            // Built once with no keys; it stays current because it holds the State holders rather
            // than snapshot values.
            val sentencePage = remember { BookFollowReadSentencePage(stateHolder, coverIndex, showScoreDetail) }
            // Called as the class's own member: the Compose compiler gives no Function4 bridge to a class that
            // implements a composable function type.
            HorizontalPager(state = pagerState, modifier = Modifier.weight(1f).fillMaxWidth()) { page -> sentencePage.invoke(this, page) }
        }

        // 底部：原音 / 录音 / 我的
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FollowAction(if (state.isStandardPlaying) "原音播放中" else "原音") { viewModel.playStandard() }
            FollowAction(
                when {
                    state.isRecording -> "结束录音"
                    state.isEvaluating -> "评分中"
                    else -> "录音"
                },
            ) {
                // Stopping needs no permission check; starting without the permission requests it,
                // and the launcher callback then begins recording.
                if (state.isRecording || viewModel.hasRecordPermission()) viewModel.toggleRecording()
                else permLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
            // Disabled until a recording exists.
            FollowAction("我的发音", enabled = state.hasRecording) { viewModel.playMyRecording() }
        }
    }

    // Copied to a local so the null check below carries into the dialog's lambdas.
    val evaluation = state.evaluation
    if (showScoreDetail.value && evaluation != null) {
        AlertDialog(
            onDismissRequest = { showScoreDetail.value = false },
            confirmButton = { TextButton(onClick = { showScoreDetail.value = false }) { Text("知道了") } },
            title = { Text("${state.score}分") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // toInt truncates, so 87.9 shows as 87.
                    Text("发音 ${evaluation.pronunciationValue.toInt()}  流利 ${evaluation.fluencyValue.toInt()}  完整 ${evaluation.integrityValue.toInt()}")
                    // A null word list shows only the summary line.
                    evaluation.words.orEmpty().forEach { w ->
                        Text("${w.text} ${w.value.toInt()}", color = bdScoreColor(w.value))
                    }
                }
            },
        )
    }
}

/**
 * Pill-shaped text button; when disabled the click modifier is omitted entirely and the label is
 * greyed. Clicking before padding makes the padded area tappable.
 */
@Composable
private fun FollowAction(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Text(
        label,
        color = if (enabled) Theme.primary else Theme.textPlaceholder,
        fontSize = 15.sp,
        modifier = Modifier.clip(RoundedCornerShape(Theme.radiusPill)).background(Theme.fieldBackground)
            .let { if (enabled) it.clickableNoRipple(onClick) else it }
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/** 跟读句卡：序号、英文、中文；coverIndex 0 全显示，1 遮英文，2 遮中文。 */
@Composable
fun SentenceCard(
    sentence: FollowReadSentence,
    index: Int,
    total: Int,
    coverIndex: Int,
    score: Int?,
    onCoverClick: () -> Unit,
    onScoreClick: () -> Unit,
) {
    // index is zero-based and shown plus one, e.g. index 0 of 12 reads "1/12". coverIndex must be
    // 0, 1 or 2, since it indexes the three-label list directly; a null score hides the score
    // line, and tapping the score calls onScoreClick.
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text("${index + 1}", color = Theme.primary, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Text("/$total", color = Theme.textTertiary, fontSize = 14.sp, modifier = Modifier.padding(bottom = 4.dp).weight(1f))
            Text(listOf("全部显示", "遮挡英文", "遮挡中文")[coverIndex], color = Theme.textSecondary, fontSize = 13.sp,
                modifier = Modifier.clickableNoRipple(onCoverClick))
        }
        Text(if (coverIndex == 1) "••••••" else sentence.en, color = Theme.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Medium)
        Text(if (coverIndex == 2) "••••••" else sentence.zh, color = Theme.textTertiary, fontSize = 14.sp)
        if (score != null) {
            Text("${score}分", color = bdScoreColor(score.toDouble()), fontSize = 28.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickableNoRipple(onScoreClick))
        }
    }
}
