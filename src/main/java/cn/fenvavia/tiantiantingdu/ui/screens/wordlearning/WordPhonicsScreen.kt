/*
 * Shows a word's phonetic breakdown, a row of selectable syllable chips and a list of words that
 * share the chosen sound, with a load-more footer at the bottom. The passed data is handed to the
 * view model once through initAndLoad. After that the screen only reads the view model's state
 * flow: selection indices, the word list, the loading and hasMore flags and the current symbol.
 * User taps go back to the view model through selectSyllable, setCurrentLearning and loadMore.
 * markedSymbol highlights the current symbol inside each listed word's phonetic string.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.core.audio.AudioPlayerManager

/**
 * 匹配同类发音单词页。
 */
@Composable
fun WordPhonicsScreen(
    wordName: String,
    data: WordPhonicsData?,
    bookId: Int,
    viewModel: WordPhonicsViewModel = viewModel()
) {
    // The delegate reads the latest emitted state, so every new emission recomposes the whole
    // screen with fresh indices and list contents.
    val state by viewModel.state.collectAsState()
    // Keyed on Unit, this runs only on first composition, so later changes to the data or bookId
    // arguments do not trigger another initAndLoad.
    LaunchedEffect(Unit) { viewModel.initAndLoad(data, bookId) }

    Column(
        modifier = Modifier.fillMaxWidth().background(Color(0xFFF2F2F7)).statusBarsPadding()
    ) {
        // 顶部导航
        Row(
            modifier = Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.ChevronLeft, contentDescription = "返回", modifier = Modifier.size(28.dp).clickable {
                Router.pop()
            })
            // Together with the weighted spacer after the title and the fixed 28 dp spacer, this
            // keeps the title centred between the back icon and an equally wide empty slot.
            Spacer(Modifier.weight(1f))
            Text("匹配同类发音单词", fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.weight(1f))
            // Spacer equivalent of back button width
            Spacer(Modifier.width(28.dp))
        }

        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // 大号单词标题
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(wordName, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Each letter split between the slashes shows letterSymbolShow, then
                    // letterSymbol, then an empty string, coloured from its own hex string with
                    // "333333" as the fallback.
                    Text("/", color = Color(0xFF999999))
                    data?.letterSplitDataList?.forEach { ls ->
                        Text(ls.letterSymbolShow ?: ls.letterSymbol ?: "", color = colorFromHex(ls.wordsSymbolColor ?: "333333"), fontSize = 16.sp)
                    }
                    Text("/", color = Color(0xFF999999))
                    // When data is null, play receives null here, and what happens then is up to
                    // AudioPlayerManager.
                    Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null, modifier = Modifier.size(16.dp).clickable {
                        AudioPlayerManager.play(data?.voiceUrl)
                    }, tint = Color(0xFF2E7BFF))
                }
            }

            // 语音单词选择器
            data?.letterSplitDataList?.let { splits ->
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Chips are flattened across every letter split, and a letter split with a
                    // null phonicsSplitDataList adds no chips. A chip counts as selected only when
                    // both its letter index and its syllable index match the state, so syllable 0
                    // of the second letter is not selected when syllable 0 of the first letter is.
                    splits.forEachIndexed { li, letterSplit ->
                        letterSplit.phonicsSplitDataList?.forEachIndexed { si, phonics ->
                            val selected = (state.currentLetterIndex == li && state.currentSyllableIndex == si)
                            // Clipping comes before background and border so both follow the
                            // rounded shape. The border is always drawn, transparent when
                            // unselected, so a chip's size stays the same when it becomes
                            // selected. The click passes both indices plus the phonics object to
                            // the view model.
                            Column(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (selected) Color(0xFF2E7BFF).copy(alpha = 0.1f) else Color(0xFFEFEFF4))
                                    .border(1.5.dp, if (selected) Color(0xFF2E7BFF) else Color.Transparent, RoundedCornerShape(8.dp))
                                    .clickable { viewModel.selectSyllable(li, si, phonics) }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                // The letter and its symbol line share the same colour fallback,
                                // so both turn the same colour for a given chip.
                                Text(phonics.wordsLetter ?: "", fontSize = 16.sp, fontWeight = FontWeight.Medium, color = colorFromHex(phonics.wordsSymbolColor ?: "333333"))
                                Text("/${phonics.letterSymbolShow ?: phonics.letterSymbol ?: ""}/", fontSize = 11.sp, color = colorFromHex(phonics.wordsSymbolColor ?: "333333"))
                            }
                        }
                    }
                }
            }

            // 同类发音单词列表
            state.samePhonicsWords.forEachIndexed { idx, word ->
                val selected = state.currentLearningIndex == idx
                // Highlighting follows currentLearningIndex rather than the chip selection, so it
                // marks the word last opened from this list.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) Color(0xFF2E7BFF).copy(alpha = 0.08f) else Color(0xFFEFEFF4))
                        .border(1.5.dp, if (selected) Color(0xFF2E7BFF) else Color.Transparent, RoundedCornerShape(10.dp))
                        .clickable {
                            // The index is recorded before navigation, so the row stays
                            // highlighted when the user comes back.
                            viewModel.setCurrentLearning(idx)
                            // Navigation happens only for a non-null, non-empty guid; otherwise
                            // the tap just changes the highlight.
                            word.guid?.takeIf { it.isNotEmpty() }?.let {
                                Router.push(AppDestination.WordLearning(it, "study", ""))
                            }
                        }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(word.name ?: "", fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        // The fallback to symbol_us happens only when symbol_en is null; an empty
                        // symbol_en is kept and renders as "//", unlike the voice path below,
                        // which skips empty values.
                        val symbol = word.symbol_en ?: word.symbol_us ?: ""
                        // Every row is marked with the same currentSymbol, so changing the
                        // selected syllable re-highlights the whole list.
                        Text(markedSymbol(symbol, state.currentSymbol), color = Color(0xFF999999), fontSize = 12.sp)
                        Text(word.translation ?: "", color = Color(0xFF999999), fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                    Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null, modifier = Modifier.size(16.dp).clickable {
                        // An empty English voice path falls back to the US path, which may itself
                        // be null.
                        AudioPlayerManager.play(word.voice_en_url_filepath?.takeIf { it.isNotEmpty() } ?: word.voice_us_url_filepath)
                    }, tint = Color(0xFF2E7BFF))
                }
            }

            // 加载更多
            if (state.isLoading) {
                // While loading, the spinner replaces the footer, so loadMore cannot be tapped
                // again until the current load finishes.
                Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (state.samePhonicsWords.isNotEmpty()) {
                // With words present, the footer is clickable only when hasMore is true; otherwise
                // it shows a grey end-of-data message and ignores taps.
                Text(
                    if (state.hasMore) "点击查看更多单词" else "当前暂无更多数据",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = state.hasMore) { viewModel.loadMore() }
                        .padding(vertical = 12.dp),
                    color = if (state.hasMore) Color(0xFF2E7BFF) else Color(0xFF999999),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
            } else {
                // Reached only when not loading and the list is empty, for example after the first
                // load returns nothing.
                Text("暂无同类发音单词", modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), color = Color(0xFF999999), fontSize = 13.sp, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * Returns the symbol wrapped in slashes, with the highlight drawn in red and bold only when it
 * occurs exactly once in the symbol.
 */
private fun markedSymbol(symbol: String, highlight: String): AnnotatedString {
    return buildAnnotatedString {
        // The empty check is required because contains("") is always true, so without it an empty
        // highlight would reach the split branch.
        if (highlight.isEmpty() || !symbol.contains(highlight)) {
            append("/$symbol/")
        } else {
            // split cuts at every occurrence, so a single match gives two parts. For example,
            // "kæt" split on "æ" gives ["k","t"], which renders as "/k", a red bold "æ", then
            // "t/".
            val parts = symbol.split(highlight)
            if (parts.size == 2) {
                append("/")
                append(parts[0])
                withStyle(SpanStyle(color = Color.Red, fontWeight = FontWeight.Bold)) {
                    append(highlight)
                }
                append(parts[1])
                append("/")
            } else {
                // Two or more matches give three or more parts, so, for instance, "ˈlɪmɪt" with
                // "ɪ" gives three parts and is shown without any marking.
                append("/$symbol/")
            }
        }
    }
}
