/*
 * Shows an article's word list as a scrolling column with a row of filter chips, a word count, and
 * a loading or empty state. ArticleVocabTab loads the list through VocabRepository.loadWords and
 * keeps it in local Compose state. It hands each word to VocabRow, which draws the word with its
 * British and US phonetics. Tapping a phonetic row or the speaker icon calls playPron, which
 * builds a text-to-speech URL for the word and passes it to AudioPlayerManager.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder

// 单词Tab

private val vocabBlue = Color(0xFF2E7BFF)
/**
 * The first entry, "全部", must match the initial value of selectedFilter, so the first chip starts
 * out highlighted.
 */
private val vocabFilters = listOf("全部", "小学", "初中", "高中", "大学", "留学", "剑桥", "新概念", "热门")

@Composable
fun ArticleVocabTab(
    bookGuid: String,
    articleGuid: String,
    sentences: List<Pair<String, String>> = emptyList()
) {
    var words         by remember { mutableStateOf<List<VocabWord>>(emptyList()) }
    var isLoading     by remember { mutableStateOf(true) }
    // Tapping a chip sets this value, which redraws the chips so that only the matching one is
    // highlighted.
    var selectedFilter by remember { mutableStateOf("全部") }

    // Keyed on bookGuid, articleGuid and sentences, so a change to any of them restarts the load.
    // isLoading is cleared only after loadWords returns.
    LaunchedEffect(bookGuid, articleGuid, sentences) {
        // words is not cleared here, so during a reload the count line keeps showing the previous
        // list's size. For example, with 30 words it shows "30 个单词" until the new list arrives.
        isLoading = true
        words     = VocabRepository.loadWords(bookGuid, sentences)
        isLoading = false
    }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        // 过滤Tab
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            vocabFilters.forEach { filter ->
                val selected = selectedFilter == filter
                // clip comes before background, so the fill takes the pill shape. padding comes
                // after clickableNoRipple, so the tap area includes the padding around the label.
                Text(
                    filter,
                    modifier   = Modifier
                        .clip(CircleShape)
                        .background(if (selected) vocabBlue else Color(0xFFF2F3F5))
                        .clickableNoRipple { selectedFilter = filter }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    color      = if (selected) Color.White else Color(0xFF333333),
                    fontSize   = 12.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }

        // 数量提示
        Text(
            "${words.size} 个单词",
            modifier  = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            color     = Color(0xFF999999),
            fontSize  = 12.sp,
            textAlign = TextAlign.Center
        )

        // The branches are checked in order. Because isLoading is tested first, the list starts
        // empty but the spinner shows instead of the empty-state message.
        when {
            // weight(1f) gives each branch the height left over after the chips and the count, so
            // the spinner and the message are centered in that area and not on the whole screen.
            isLoading -> Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
                CircularProgressIndicator(
                    modifier   = Modifier.size(28.dp),
                    color      = vocabBlue,
                    strokeWidth = 3.dp
                )
            }

            // This branch is reached only when loading has finished and loadWords returned no
            // words.
            words.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.MenuBook, null,
                        modifier = Modifier.size(50.dp), tint = vocabBlue.copy(alpha = 0.3f)
                    )
                    Text("暂无词汇数据", color = Color(0xFF999999), fontSize = 14.sp)
                }
            }

            else -> LazyColumn(
                modifier       = Modifier.weight(1f).padding(horizontal = 16.dp)
            ) {
                // Each VocabWord becomes one VocabRow. Each row ends with its own Divider, so the
                // last item also has a line under it.
                items(words) { word ->
                    VocabRow(word)
                }
            }
        }
    }
}

// ─────────────────────────────────────────────────
// 单词行
// ─────────────────────────────────────────────────

@Composable
private fun VocabRow(word: VocabWord) {
    // The row is laid out as the word, then a phonetics row, then an optional translation, with
    // 6dp between them.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            word.name, color = Color(0xFF1A1A1A), fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // A British row is drawn only when there is a British phonetic. Its tap plays
            // voiceEnUrl with type 1.
            if (word.symbolEn.isNotEmpty()) {
                Row(Modifier.clickableNoRipple {
                    playPron(word.voiceEnUrl, word.name, 1)
                }, horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("英", color = Color(0xFF666666), fontSize = 11.sp)
                    Text(word.symbolEn, color = Color(0xFF333333), fontSize = 12.sp)
                    Icon(Icons.Filled.VolumeUp, null,
                        modifier = Modifier.size(12.dp), tint = vocabBlue)
                }
            }
            // The US row follows the same rule as the British row, using symbolUs and voiceUsUrl
            // with type 2.
            if (word.symbolUs.isNotEmpty()) {
                Row(Modifier.clickableNoRipple {
                    playPron(word.voiceUsUrl, word.name, 2)
                }, horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("美", color = Color(0xFF666666), fontSize = 11.sp)
                    Text(word.symbolUs, color = Color(0xFF333333), fontSize = 12.sp)
                    Icon(Icons.Filled.VolumeUp, null,
                        modifier = Modifier.size(12.dp), tint = vocabBlue)
                }
            }
            // When both phonetics are empty, neither row above is drawn. A lone speaker icon takes
            // their place, so every word still has something to tap.
            if (word.symbolEn.isEmpty() && word.symbolUs.isEmpty()) {
                Icon(Icons.Filled.VolumeUp, null,
                    modifier = Modifier.size(14.dp).clickableNoRipple {
                        // Passing an empty URL sends playPron into its else branch, so only the
                        // TTS URL built from word.name is played.
                        playPron("", word.name, 1)
                    }, tint = vocabBlue)
            }
        }
        if (word.translation.isNotEmpty()) {
            // A long translation is cut off at two lines, so rows keep a steady height.
            Text(word.translation, color = Color(0xFF666666), fontSize = 13.sp, maxLines = 2)
        }
        Divider(thickness = 0.5.dp, color = Color(0xFFE5E6EB))
    }
}

// ─────────────────────────────────────────────────
// 发音
// ─────────────────────────────────────────────────

private fun playPron(urlStr: String, fallbackWord: String, type: Int) {
    // 用有道TTS备用（发音地址为空时）
    val ttsUrl = "https://dict.youdao.com/dictvoice?type=$type&audio=${URLEncoder.encode(fallbackWord, "UTF-8")}"
    // If the word has a stored audio URL, it is passed first and the TTS URL second. With no
    // stored URL, only the TTS URL is passed. The word goes through URLEncoder, so spaces and
    // other special characters in it can sit in the query string.
    if (urlStr.isNotEmpty()) AudioPlayerManager.play(urlStr, ttsUrl)
    else AudioPlayerManager.play(ttsUrl)
}
