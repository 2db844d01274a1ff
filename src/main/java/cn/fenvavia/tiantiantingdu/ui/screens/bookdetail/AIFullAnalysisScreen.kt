/*
 * Loads the AI analysis of one article through AIFullAnalysisViewModel. It shows either a spinner
 * with progress text, or a list whose first item is the key-difficulty summary and whose other
 * items are sentence cards. A view model is created for each articleGuid and anchorIndex pair; it
 * is told the highlight before the load starts and torn down when the screen leaves composition.
 * Once the sentence list is long enough to contain the highlighted index, the list jumps to that
 * sentence's card.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * 全文 AI 解析：重点难点汇总 + 逐句解析。anchorIndex 非空时高亮并滚动到该句。
 */
@Composable
fun AIFullAnalysisScreen(
    articleGuid: String,
    anchorIndex: Int?,
    viewModel: AIFullAnalysisViewModel = remember(articleGuid, anchorIndex) { AIFullAnalysisViewModel() },
) {
    val state by viewModel.state.collectAsState()
    val listState = rememberLazyListState()

    // Keyed on articleGuid only. Setting the highlight before loading means it is already in state
    // when the sentences arrive and the scroll effect below checks it.
    LaunchedEffect(articleGuid) {
        anchorIndex?.let { viewModel.setHighlight(it) }
        viewModel.loadAnalysis(articleGuid)
    }
    // Keyed on Unit, so teardown runs once, when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { viewModel.teardown() } }

    val sentences = state.data?.sentenceAnalysisList.orEmpty()
    // Item 0 is the summary, so sentence i is item i + 1.
    LaunchedEffect(sentences.size) {
        // Runs on first composition and whenever the sentence count changes. With 0 sentences no
        // index is valid, so nothing happens, and an index outside the list never scrolls.
        // Example: highlightIndex 3 with 10 sentences gives 3 in 0..9, so it scrolls to item 4.
        if (state.highlightIndex in sentences.indices) listState.scrollToItem(state.highlightIndex + 1)
    }

    Column(Modifier.fillMaxSize().statusBarsPadding().background(Theme.background)) {
        Box(Modifier.fillMaxWidth().height(44.dp).background(Color.White)) {
            Text("AI解析", Modifier.align(Alignment.Center), color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = "返回",
                tint = Theme.textPrimary,
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 16.dp).size(26.dp)
                    .clickableNoRipple { Router.pop() },
            )
        }
        // While loading, the view model's progressText is the only content under the top bar, and
        // the list is not composed.
        if (state.loading) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
                Text(state.progressText, color = Theme.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp))
            }
        } else LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(Theme.spacingM),
        ) {
            item {
                Column(Modifier.padding(Theme.spacingL)) {
                    // A missing summary list, title or difficulty list shows as empty, never as an
                    // error. Each summary is a semibold title followed by one bullet line per
                    // difficulty.
                    state.data?.keyDifficultySummaryList.orEmpty().forEach { summary ->
                        Text(summary.title.orEmpty(), color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        summary.keyDifficulties.orEmpty().forEach {
                            Text("• $it", color = Theme.textSecondary, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                        }
                    }
                }
            }
            itemsIndexed(sentences) { i, item ->
                val highlighted = i == state.highlightIndex
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = Theme.spacingL)
                        .clip(RoundedCornerShape(Theme.radiusMedium))
                        .background(if (highlighted) Theme.accentLight else Theme.cardBackground)
                        .padding(Theme.spacingM),
                ) {
                    Text(item.sentenceText.orEmpty(), color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    // The difficulty line is shown only when the field is non-null; an empty
                    // string still adds a line.
                    item.sentenceDifficulty?.let { Text(it, color = Theme.primary, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp)) }
                    Text(item.sentenceanalysis.orEmpty(), color = Theme.textSecondary, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
        }
    }
}
