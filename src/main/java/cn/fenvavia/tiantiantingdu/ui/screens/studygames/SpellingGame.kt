/*
 * Draws a word-spelling game in two modes, syllable and letter, which share one screen body and
 * differ only in the view model flag and the title. Each entry point gets a view model keyed by
 * its mode, asks it to load the given word ids once, and hands it to the container. The container
 * collects the view model's state and redraws from it, showing a loading spinner, an empty notice,
 * or the game itself: translation, assembled answer, piece grid, backspace and score row. Taps are
 * forwarded to the view model, and leaving the screen calls onLeaveScreen.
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.fenvavia.tiantiantingdu.ui.responsive.adaptiveColumns

/** 音节拼写游戏页。 */
@Composable
fun SyllableSpellingScreen(wordIds: List<String>, activeWordId: String = "") {
    // The "syllable" key keeps this instance separate from the letter-mode one in the same owner,
    // so switching between the two games never reuses a model built with the other flag.
    val vm: SpellingGameViewModel = viewModel(key = "syllable") { SpellingGameViewModel(isLetterMode = false) }
    // Keyed on Unit, load runs once when this screen enters composition; later changes to wordIds
    // or activeWordId during recomposition do not trigger another load.
    LaunchedEffect(Unit) { vm.load(wordIds, activeWordId) }
    SpellingGameContainer(title = "音节拼写", vm = vm)
}

/** 字母拼写游戏页。 */
@Composable
fun LetterSpellingScreen(wordIds: List<String>, activeWordId: String = "") {
    // The "letter" key mirrors the syllable screen, so each mode holds its own state.
    val vm: SpellingGameViewModel = viewModel(key = "letter") { SpellingGameViewModel(isLetterMode = true) }
    LaunchedEffect(Unit) { vm.load(wordIds, activeWordId) }
    SpellingGameContainer(title = "字母拼写", vm = vm)
}

@Composable
private fun SpellingGameContainer(title: String, vm: SpellingGameViewModel) {
    val state by vm.state.collectAsState()
    // onDispose fires when the container leaves composition, so the view model is told the user
    // left even though it may outlive the screen.
    DisposableEffect(Unit) {
        onDispose { vm.onLeaveScreen() }
    }
    Column(modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        GameNavBar(title = title)
        // isLoading is tested first, so the empty-data notice appears only after loading has
        // finished with no words.
        when {
            state.isLoading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            state.words.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("题目数据不足", color = Color(0xFF999999)) }
            else -> {
                // This branch is reached only with a non-empty word list and relies on currentWord
                // being set in that case.
                val word = state.currentWord!!
                // Together with the weighted spacer before the chip grid, this splits the leftover
                // height evenly, keeping the prompt block centred in the free space above the
                // controls.
                Spacer(Modifier.weight(1f))
                Text(word.translation, modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp), color = Color(0xFF999999), fontSize = 18.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.heightIn(min = 16.dp))

                // The colour reflects judgement: dark while answering, teal after a correct result
                // and red after a wrong one.
                val textColor = when {
                    !state.showResult -> Color(0xFF1A1A1A)
                    state.isCorrect -> Color(0xFF26C0C0)
                    else -> Color.Red
                }
                Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFF2F3F5)).padding(horizontal = 24.dp, vertical = 16.dp), contentAlignment = Alignment.Center) {
                    // For a word with no split, the full name is shown straight away; otherwise an
                    // empty assembly shows the five-underscore placeholder until the first piece
                    // is tapped.
                    val answer = if (state.noSyllableSplit) word.name else if (state.assembled.isEmpty()) "_____" else state.assembled
                    Text(answer, color = textColor, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                }
                // The correct spelling appears only after a wrong result, beneath the answer box.
                if (state.showResult && !state.isCorrect) Text("正确答案：${word.name}", modifier = Modifier.fillMaxWidth(), color = Color.Red, fontSize = 14.sp, textAlign = TextAlign.Center)

                Spacer(Modifier.weight(1f))

                // When the word has no split, a manual next-word button is offered; the
                // explanatory label above it is shown only in syllable mode.
                if (state.noSyllableSplit) {
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        if (!state.isLetterMode) {
                            Text("单音节，无拆分", color = Color(0xFF999999), fontSize = 16.sp)
                            Spacer(Modifier.heightIn(min = 12.dp))
                        }
                        Box(modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(Color(0xFF2E7BFF).copy(alpha = 0.12f)).clickable { vm.nextWord() }.padding(horizontal = 20.dp, vertical = 8.dp), contentAlignment = Alignment.Center) {
                            Text("下一个单词", color = Color(0xFF2E7BFF), fontSize = 14.sp)
                        }
                    }
                }

                // Height is capped at 240dp so a long piece list scrolls inside the grid instead
                // of pushing the backspace and score rows off screen.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(adaptiveColumns(4, 6, 8)),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).heightIn(max = 240.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Pieces are addressed by position, not text, and picked holds indices, so a
                    // word with repeated pieces, such as two identical letters, marks each copy
                    // separately.
                    items(state.shuffled.size) { index ->
                        val item = state.shuffled[index]
                        val isPicked = index in state.picked
                        val chipBg = if (isPicked) Color.Gray.copy(alpha = 0.2f) else Color(0xFF2E7BFF).copy(alpha = 0.12f)
                        // A chip is tappable only while it is unused and before the result is
                        // shown, so the answer cannot change once it has been judged.
                        val chipEnabled = !isPicked && !state.showResult
                        Box(modifier = Modifier.heightIn(min = 44.dp).fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(chipBg).clickable(enabled = chipEnabled) { vm.tapLetter(index) }, contentAlignment = Alignment.Center) {
                            Text(item, color = if (isPicked) Color(0xFF999999) else Color(0xFF2E7BFF), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }

                Spacer(Modifier.heightIn(min = 12.dp))

                Box(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp), contentAlignment = Alignment.Center) {
                    // Unlike the chips, backspace is not gated on showResult here; what it does
                    // after a result is left to the view model.
                    Row(modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(Color(0xFFF2F3F5)).clickable { vm.backspace() }.padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = null, modifier = Modifier.padding(0.dp), tint = Color(0xFF999999))
                        Text("退格", color = Color(0xFF999999), fontSize = 14.sp)
                    }
                }

                // The total comes from the loaded word count, while right, wrong and accuracy come
                // straight from state; accuracy is shown as given with a percent sign appended.
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    StatItem(label = "练习题数", value = state.words.size.toString())
                    StatItem(label = "正确题数", value = state.rightCount.toString())
                    StatItem(label = "错误题数", value = state.wrongCount.toString())
                    StatItem(label = "正确率", value = "${state.accuracy}%")
                }
            }
        }
    }
}
