/*
 * Renders the explanation screen for one word: a top bar with a back button, then a loading
 * spinner, an error message or the word's content, depending on the view model's state. Changing
 * `wordId` triggers `vm.load`, and `state` is collected so each change recomposes. The content is
 * a horizontal tab strip kept in step with a lazy list that has one section per visible tab, in
 * the same order. Clicking a tab scrolls the list and briefly pins the selection, while scrolling
 * the list moves the selection on its own. Leaving the screen, or clicking a tab, cancels word
 * audio through `WordPlaybackCoordinator`.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.core.audio.WordPlaybackCoordinator
import kotlinx.coroutines.launch

@Composable
fun WordExplanationScreen(wordId: Int, vm: WordExplanationViewModel = viewModel()) {
    val state by vm.state.collectAsState()
    // Keyed on `wordId`, so the load runs again only when the id changes, not on every
    // recomposition.
    LaunchedEffect(wordId) { vm.load(wordId) }
    // With a `Unit` key, `onDispose` runs only when the screen leaves composition, which stops any
    // word audio started from the cards.
    DisposableEffect(Unit) { onDispose { WordPlaybackCoordinator.cancelAll() } }
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF7F8FA)).statusBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
            val p = remember { MutableInteractionSource() }
            Box(Modifier.size(44.dp).clickable(interactionSource = p, indication = null) { Router.pop() }, contentAlignment = Alignment.Center) { Icon(Icons.Filled.ChevronLeft,"返回",Modifier.size(24.dp),tint=Color(0xFF1A1A1A)) }
            Spacer(Modifier.weight(1f))
            Text("单词详解", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF1A1A1A))
            Spacer(Modifier.weight(1f))
            // This 44dp spacer balances the 44dp back box on the left, so the weighted spacers
            // keep the title centred.
            Spacer(Modifier.width(44.dp))
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFE5E6EB).copy(alpha=0.4f)))
        // Branch order matters: loading wins over an error, and an error wins over data. When none
        // holds, nothing is drawn below the divider.
        when { state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Color(0xFF1592FF)) }
            state.errorMessage != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(state.errorMessage!!, fontSize = 14.sp, color = Color(0xFF666666)) }
            // `ContentWithTabs` reads `state.wordData!!` for each section, which relies on this
            // non-null check.
            state.wordData != null -> ContentWithTabs(vm, state) }
    }
}

@Composable private fun ContentWithTabs(@Suppress("UNUSED_PARAMETER") vm: WordExplanationViewModel, state: WordExplanationViewModel.UiState) {
    val tabs = state.visibleTabs; val listState = rememberLazyListState(); val scope = rememberCoroutineScope(); val tabScrollState = rememberScrollState()
    // A millisecond timestamp; its start value of 0 is always in the past, so no override applies
    // until a tab is clicked.
    var tabOverrideUntil by remember { mutableStateOf(0L) }
    var tabIndexOverride by remember { mutableStateOf(0) }
    // `derivedStateOf` recomposes only when the clamped index changes. With 5 tabs, a first
    // visible item of 5 (the trailing spacer) clamps to 4. With no tabs, `coerceAtLeast(0)` keeps
    // the range at 0..0.
    val scrollIndex = remember { derivedStateOf { listState.firstVisibleItemIndex.coerceIn(0, (tabs.size - 1).coerceAtLeast(0)) } }
    // Shortly after a tab click the clicked tab stays selected while the list is still scrolling to it
    val currentTabIndex = scrollIndex.value.let { if (System.currentTimeMillis() < tabOverrideUntil) tabIndexOverride else it }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth().background(Color(0xFFF7F8FA)).horizontalScroll(tabScrollState).padding(horizontal=12.dp, vertical=8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // List items map one to one onto tabs in order, so a tab index is also the scroll
            // target. The unselected underline is transparent rather than absent, which keeps
            // every tab the same height.
            tabs.forEachIndexed { index, tab -> val selected = index == currentTabIndex; val tabPress = remember { MutableInteractionSource() }; Column(modifier = Modifier.clickable(interactionSource = tabPress, indication = null) { tabIndexOverride=index; tabOverrideUntil=System.currentTimeMillis()+700; WordPlaybackCoordinator.cancelAll(); scope.launch { listState.animateScrollToItem(index) } }.padding(horizontal=10.dp, vertical=4.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(tab.title, fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, color = if (selected) Color(0xFF1592FF) else Color(0xFF6B8CAA)); Box(modifier = Modifier.width(24.dp).height(2.dp).background(if (selected) Color(0xFF1592FF) else Color.Transparent)) } }
        }
        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal=12.dp), state = listState) {
            // Each section is built from the tab at the same index, matching the tab strip above.
            items(tabs.size) { implicitIndex -> val tab=tabs[implicitIndex]; Column(modifier = Modifier.padding(vertical=8.dp)) { SectionTitle(tab.title); Spacer(Modifier.height(6.dp)); ModuleContent(tab.name, state.wordData!!) } }
            // This spacer sits at index `tabs.size`, past the last tab, and the clamp in
            // `scrollIndex` maps it back to the last tab.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/**
 * `Box` stacks its children, so the translucent bar is drawn behind the title, aligned to its
 * bottom-left edge.
 */
@Composable private fun SectionTitle(title: String) { Box(contentAlignment = Alignment.BottomStart) { Box(modifier = Modifier.padding(bottom=1.dp).width(90.dp).height(4.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xFF1592FF).copy(alpha=0.5f))); Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF1A1A1A)) } }
/**
 * "detail" always draws its card. The other names draw a card only when their data is non-null;
 * otherwise the section shows just its title, and unknown names draw nothing.
 */
@Composable private fun ModuleContent(name: String, data: WordExplanationData) { when(name) {
    "detail" -> WordDetailCard(data); "tenses" -> data.tensesData?.let { WordTensesCard(it) }; "phrases" -> data.phrasesData?.let { WordPhrasesCard(it) }; "exam" -> data.wordExam?.let { WordExamCard(it) }
    "affix" -> data.affixData?.let { WordAffixCard(it) }; "story" -> data.storyData?.let { WordStoryCard(it) }; "sentences" -> data.sentencesData?.let { WordSentencesCard(it) }; "derivatives" -> data.derivativesData?.let { WordDerivativesCard(it) }
} }
