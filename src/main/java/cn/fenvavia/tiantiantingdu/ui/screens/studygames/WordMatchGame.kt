/*
 * Draws a word-matching game screen driven by WordMatchViewModel. The screen asks the view model
 * to load the given word ids, then redraws from its state flow: a spinner while loading, a notice
 * when there are no pairs, or otherwise a header, a progress bar and two columns of cards. Each
 * card reads the same state to pick its look and sends taps to the view model, which holds the
 * selection, match and timing state. When the screen leaves composition, onLeaveScreen is called.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studygames

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun WordMatchScreen(wordIds: List<String>) {
    // viewModel() returns the instance kept by the nearest ViewModelStoreOwner, so recomposition
    // reuses it rather than creating a new one.
    val viewModel: WordMatchViewModel = viewModel()
    // Keyed on Unit, load runs once when the screen enters composition; a different wordIds passed
    // in a later recomposition does not reload.
    LaunchedEffect(Unit) { viewModel.load(wordIds) }
    val uiState by viewModel.state.collectAsState()

    // onDispose runs when this composable leaves composition, which lets the view model react to
    // the user leaving the game.
    DisposableEffect(Unit) {
        onDispose { viewModel.onLeaveScreen() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
    ) {
        GameNavBar("单词对对碰")

        // Branch order matters: isLoading is checked first, so a pairCount of 0 while data is
        // still loading shows the spinner instead of the shortage notice.
        when {
            uiState.isLoading -> {
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            uiState.pairCount == 0 -> {
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Text("题目数据不足", color = Color(0xFF999999))
                }
            }
            else -> {
                Column(modifier = Modifier.padding(top = 12.dp)) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("已消除 ${uiState.totalMatchedCount} / ${uiState.totalPairCount}", fontSize = 13.sp)
                        // The page label appears only with two or more pages; pageIndex is
                        // zero-based, so index 0 of 3 pages reads "第 1/3 页".
                        if (uiState.pageCount > 1) {
                            Spacer(Modifier.padding(horizontal = 4.dp))
                            Text("第 ${uiState.pageIndex + 1}/${uiState.pageCount} 页", color = Color(0xFF999999), fontSize = 12.sp)
                        }
                        Spacer(Modifier.weight(1f))
                        Text(
                            formatTime(uiState.elapsedSeconds),
                            color = Color(0xFF2E7BFF),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }

                    // Progress bar
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .padding(top = 8.dp)
                    ) {
                        // Box stacks its children in order, so this grey full-width track is drawn
                        // first and the blue fill below is painted over it.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 4.dp, max = 4.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(Color(0xFFEEEEEE))
                        )
                        // progressPercent is scaled to a width fraction; for example, 40 gives
                        // 0.4f, filling 40% of the track.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(uiState.progressPercent / 100f)
                                .heightIn(min = 4.dp, max = 4.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(Color(0xFF2E7BFF))
                        )
                    }

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .padding(top = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // English column
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Cards render in the order of the lists in state; each card
                            // identifies itself to the view model only through item.id.
                            uiState.englishItems.forEach { item ->
                                MatchCard(viewModel, item, isEnglish = true)
                            }
                        }
                        // Chinese column
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            uiState.chineseItems.forEach { item ->
                                MatchCard(viewModel, item, isEnglish = false)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MatchCard(viewModel: WordMatchViewModel, item: WordMatchItem, isEnglish: Boolean) {
    // Each card collects the shared state flow itself, so a tap that changes the selection or the
    // match sets recomposes every affected card.
    val uiState by viewModel.state.collectAsState()
    val isSelected = uiState.selectedItemId == item.id
    val isMatched = uiState.matchedIds.contains(item.id)
    val isWrong = uiState.wrongIds.contains(item.id)

    // Order sets priority: a matched card shows the matched tint even if its id is also in
    // wrongIds or selected, and a wrong card shows red rather than the selection tint.
    val bgColor = when {
        isMatched -> Color(0xFF26C0C0).copy(alpha = 0.2f)
        isWrong -> Color.Red.copy(alpha = 0.15f)
        isSelected -> Color(0xFF2E7BFF).copy(alpha = 0.15f)
        else -> Color(0xFFF2F3F5)
    }

    // Modifier order matters here: clip comes before background so the fill takes the rounded
    // shape, and padding comes last so the click area covers the whole card.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(bgColor)
            .alpha(if (isMatched) 0.4f else 1f)
            .clickable(enabled = !isMatched) { viewModel.tap(item) }
            .padding(horizontal = 8.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            item.text,
            color = if (isWrong) Color.Red else Color(0xFF1A1A1A),
            fontSize = if (isEnglish) 14.sp else 13.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Negative input is clamped to 0. The hour part is shown only when it is non-zero; for example,
 * 3725 gives hour 1, min 2, sec 5, shown as "01:02:05", while 125 gives "02:05".
 */
private fun formatTime(seconds: Int): String {
    val s = if (seconds < 0) 0 else seconds
    val sec = s % 60
    val min = (s / 60) % 60
    val hour = s / 3600
    return if (hour > 0) "%02d:%02d:%02d".format(hour, min, sec) else "%02d:%02d".format(min, sec)
}
