/*
 * Shows a detailed pronunciation evaluation for one follow-read work. It fetches the work once,
 * turns its subtitle JSON into sentences with words and phonemes, then draws an overall score
 * card, a sentence picker, a word grid with feedback, and a phoneme table for the chosen word. Two
 * pieces of state drive the view: selectedSentenceIndex and selectedWordIndex. Picking a sentence
 * clears the word choice. The parsing helpers accept absent keys and numbers sent as strings,
 * falling back to zero or empty values. Playback goes through AudioPlayerManager, and a toast
 * appears when no URL is present.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.core.audio.AudioPlayerManager
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.FollowReadApi
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.responsive.isTabletWidth
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Screen entry point for one work. The scores and sentences it shows come only from the single
 * fetch in the LaunchedEffect below.
 */
@Composable
fun DetailedEvaluationScreen(workGuid: String) {
    // Held as a State object read through .value, unlike the delegated vars below. Assigning
    // .value still triggers recomposition.
    val sentences = remember { mutableStateOf<List<EvalSentence>>(emptyList()) }
    var selectedSentenceIndex by remember { mutableIntStateOf(0) }
    // Null means no word is selected, so the pronunciation detail card is not drawn.
    var selectedWordIndex by remember { mutableStateOf<Int?>(null) }
    // The four scores stay 0.0 unless the fetched work supplies them.
    var totalScore by remember { mutableStateOf(0.0) }
    var fluencyScore by remember { mutableStateOf(0.0) }
    var pronunciationScore by remember { mutableStateOf(0.0) }
    var integrityScore by remember { mutableStateOf(0.0) }
    var isLoading by remember { mutableStateOf(false) }

    // Keyed on Unit, so the fetch runs once while this screen stays in composition. A new workGuid
    // passed to the same instance does not refetch.
    LaunchedEffect(Unit) {
        isLoading = true
        // runCatching swallows any exception from the fetch or the assignments. On failure the
        // scores stay at zero and the list stays empty, so the empty-state message shows.
        // isLoading is still reset afterwards.
        runCatching {
            val work = FollowReadApi.workDetail(workGuid)
            // A null work leaves every default in place.
            work?.let {
                totalScore = it.total_score ?: 0.0
                fluencyScore = it.fluency ?: 0.0
                pronunciationScore = it.pronunciation ?: 0.0
                integrityScore = it.integrity ?: 0.0
                // Returns an empty list for null, blank or unparseable JSON, which routes the UI
                // to the empty state.
                sentences.value = parseSubtitleData(it.subtitle_data)
            }
        }
        isLoading = false
    }

    // getOrNull keeps an out-of-range index from throwing. Before loading finishes, current is
    // null and words is empty.
    val current = sentences.value.getOrNull(selectedSentenceIndex)
    val words = current?.words ?: emptyList()
    // Also range-checked, so a stale word index yields no detail card instead of a crash.
    val selectedWord = selectedWordIndex?.let { words.getOrNull(it) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFFC8E4FF),
                        Color(0xFFE8F3FF),
                        Color(0xFFF0F4FA),
                    )
                )
            )
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(44.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow pops the current route through Router.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                null,
                modifier = Modifier.size(28.dp).clickable { Router.pop() },
                tint = Theme.textPrimary
            )
            Text(
                "详细评测",
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                color = Theme.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            // This spacer matches the icon's 28dp, so the weighted title is centred on the full
            // row rather than offset to the right.
            Spacer(modifier = Modifier.size(28.dp))
        }

        // Three states in order: spinner while loading, a message when nothing was parsed
        // (including after a failed fetch), and otherwise the content.
        if (isLoading) {
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = Theme.primary)
            }
        } else if (sentences.value.isEmpty()) {
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("暂无评测数据", color = Theme.textSecondary, fontSize = 14.sp)
                Spacer(modifier = Modifier.height(4.dp))
                Text("仅跟读完成的作品才会生成详细评测", color = Color.Gray, fontSize = 12.sp)
            }
        } else {
            // On tablet widths the content column is capped at 640dp and centred by the TopCenter
            // box. On phones it fills the width.
            val isTablet = isTabletWidth()

            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopCenter
            ) {
                // verticalScroll comes before padding, so the padding scrolls with the content and
                // stays inside it.
                Column(
                    modifier = Modifier
                        .then(if (isTablet) Modifier.widthIn(max = 640.dp) else Modifier.fillMaxWidth())
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp)
                        .padding(top = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Playback buttons and scores
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.White)
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Plays the selected sentence's reference audio. The lambda reads
                            // current from the latest composition, so it follows the selected
                            // sentence.
                            PronButton("发音示范", Icons.AutoMirrored.Filled.VolumeUp, Modifier.weight(1f)) {
                                val audioUrl = current?.audioUrl
                                if (!audioUrl.isNullOrEmpty()) AudioPlayerManager.play(audioUrl, 1f, null) else ToastManager.show("暂无标准发音")
                            }
                            // Plays the user's recording for the selected sentence, or shows a
                            // toast when the sentence has none.
                            PronButton("我的发音", Icons.Filled.Mic, Modifier.weight(1f)) {
                                val myUrl = current?.myAudioUrl
                                if (!myUrl.isNullOrEmpty()) AudioPlayerManager.play(myUrl, 1f, null) else ToastManager.show("暂无录音")
                            }
                        }

                        // Score card
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFF53A0F8).copy(alpha = 0.06f))
                                .padding(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The total is truncated, not rounded. For example, 79.9 shows as 79
                            // and takes the 60–79 colour from scoreColor.
                            Box(
                                modifier = Modifier.size(64.dp).clip(CircleShape).background(Color.White),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    totalScore.toInt().toString(),
                                    color = scoreColor(totalScore.toInt()),
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            // Each dimension box truncates its score the same way, so 88.7 fluency
                            // shows 88.
                            DimBox("流利度", fluencyScore, Color(0xFF1DB365), Color(0xFFEFFCF3), Modifier.weight(1f))
                            DimBox("准确度", pronunciationScore, Color(0xFFF9AC0E), Color(0xFFFFFCF6), Modifier.weight(1f))
                            DimBox("完整度", integrityScore, Color(0xFFFA2803), Color(0xFFFFF5F3), Modifier.weight(1f))
                        }
                    }

                    // Sentence selection
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.White)
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("句子选择", modifier = Modifier.weight(1f), color = Theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            // Shows a 1-based position, e.g. index 0 of 5 sentences displays "1 /
                            // 5".
                            Text("${selectedSentenceIndex + 1} / ${sentences.value.size}", color = Theme.textSecondary, fontSize = 12.sp)
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Only the current tile is filled with its score colour; the others
                            // get a neutral background. Tapping a tile also clears the word
                            // selection, so an old index cannot point into the new sentence's word
                            // list.
                            sentences.value.forEachIndexed { index, s ->
                                val isCurrent = index == selectedSentenceIndex
                                Column(
                                    modifier = Modifier
                                        .size(56.dp, 44.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(if (isCurrent) scoreColor(s.score.toInt()) else Color(0xFFF7F9FC))
                                        .clickable { selectedSentenceIndex = index; selectedWordIndex = null },
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Center
                                ) {
                                    Text(
                                        "第${index + 1}句",
                                        color = if (isCurrent) Color.White else Theme.textPrimary,
                                        fontSize = 11.sp
                                    )
                                    Text(
                                        s.score.toInt().toString(),
                                        color = if (isCurrent) Color.White else Theme.textPrimary,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }

                    // Detailed analysis
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.White)
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text("详细解析", color = Theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // FlowRow wraps the words onto new lines. Every word text ends with a
                        // space appended during parsing, which adds to the 4dp gap.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Colour comes from wordColor thresholds, and scores of 80 or more are
                            // also drawn semi-bold. Tapping a word selects it and opens the detail
                            // card below.
                            words.forEachIndexed { index, word ->
                                val isSelected = selectedWordIndex == index
                                Text(
                                    word.text,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(if (isSelected) Color(0xFF53A0F8).copy(alpha = 0.15f) else Color.Transparent)
                                        .clickable { selectedWordIndex = index }
                                        .padding(horizontal = 4.dp, vertical = 2.dp),
                                    color = wordColor(word.score),
                                    fontSize = 16.sp,
                                    fontWeight = if (word.score >= 80) FontWeight.SemiBold else FontWeight.Normal
                                )
                            }
                        }
                        Text("点击单词查看详情", color = Color.Gray, fontSize = 11.sp)
                        // Each feedback string from the subtitle data becomes one bulleted line.
                        // Nothing is drawn when the list is empty.
                        current?.feedback?.forEach { line ->
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                Text("•", color = Color.Gray)
                                Text(line, color = Color(0xFF555555), fontSize = 13.sp)
                            }
                        }
                    }

                    // Word detail
                    val wordToShow = selectedWord
                    // Shown only when a word is selected and its index is valid for the current
                    // sentence.
                    if (wordToShow != null) {
                        PronunciationDetailCard(wordToShow) {
                            // The word card's speaker plays the sentence's reference audio,
                            // because the parsed word carries no audio URL of its own.
                            val url = current?.audioUrl
                            if (!url.isNullOrEmpty()) AudioPlayerManager.play(url, 1f, null) else ToastManager.show("暂无单词发音")
                        }
                    }

                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }
    }
}

/**
 * Pill-shaped button with an icon and a label. The whole row is the click target, and the caller's
 * modifier supplies the weight so two buttons share the width equally.
 */
@Composable
private fun PronButton(label: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    Row(
        modifier = modifier
            .height(36.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(
                Brush.linearGradient(listOf(Color(0xFFE8F4FF), Color(0xFFD6EBFF)))
            )
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, modifier = Modifier.size(14.dp), tint = Color(0xFF53A0F8))
        Spacer(modifier = Modifier.width(6.dp))
        Text(label, color = Color(0xFF53A0F8), fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * One score dimension: the truncated score, a grey label, and a short bar in the dimension's
 * colour over a tinted background.
 */
@Composable
private fun DimBox(label: String, score: Double, color: Color, bgColor: Color, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(bgColor)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(score.toInt().toString(), color = color, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Color.Gray, fontSize = 10.sp)
        Box(modifier = Modifier.padding(top = 2.dp).width(30.dp).height(3.dp).background(color))
    }
}

/**
 * Detail for one word: the word with its phonetic string and a play icon, then a table with one
 * row per phoneme. The table is replaced by a message when the word has no phonemes.
 */
@Composable
private fun PronunciationDetailCard(word: EvalWord, onPlay: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("发音详情", color = Theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // trim removes the trailing space that parseWord adds to every word.
            Text(word.text.trim(), color = Theme.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // A null phonetic shows as empty text, so the row layout keeps its shape.
            Text(word.phonetic ?: "", color = Theme.textSecondary, fontSize = 14.sp)
            Spacer(modifier = Modifier.weight(1f))
            Icon(
                Icons.AutoMirrored.Filled.VolumeUp,
                null,
                modifier = Modifier.size(18.dp).clickable { onPlay() },
                tint = Color(0xFF53A0F8)
            )
        }

        if (word.phonemes.isNotEmpty()) {
            Column(
                modifier = Modifier.clip(RoundedCornerShape(8.dp)),
                horizontalAlignment = Alignment.Start
            ) {
                // Header row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF7F9FC))
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The header uses the same four weight(1f) cells as the data rows, so columns
                    // line up.
                    listOf("音标", "实际发音", "发音判断", "得分").forEach {
                        Text(it, modifier = Modifier.weight(1f), color = Color.Gray, fontSize = 11.sp, textAlign = TextAlign.Center)
                    }
                }
                // A row is blue when the phoneme passed (score 60 or more) and red otherwise. All
                // four cells share that colour.
                word.phonemes.forEach { p ->
                    val c = if (p.pass) Color(0xFF53A0F8) else Color(0xFFFA2803)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.White)
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(p.symbol, modifier = Modifier.weight(1f), color = c, fontSize = 12.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                        Text(p.actual, modifier = Modifier.weight(1f), color = c, fontSize = 12.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                        Text(p.judgment, modifier = Modifier.weight(1f), color = c, fontSize = 12.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                        Text("${p.score}", modifier = Modifier.weight(1f), color = c, fontSize = 12.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                    }
                }
            }
        } else {
            Text("该单词暂无音素详情", modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), color = Color.Gray, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Maps a word score to a text colour: 80 or more is blue, 60 to under 80 is near-black, and
 * anything lower is amber. Because it compares Doubles, 59.9 is amber and 60.0 is near-black.
 */
private fun wordColor(score: Double): Color = when {
    score >= 80 -> Color(0xFF53A0F8)
    score >= 60 -> Color(0xFF1A1A1A)
    else -> Color(0xFFF9AC0E)
}

/**
 * Int version of the same three bands, used for the total score and the sentence tiles. Callers
 * truncate first, so 79.9 becomes 79 and falls in the 60–79 band.
 */
private fun scoreColor(score: Int): Color = when {
    score >= 80 -> Color(0xFF69DB9E)
    score >= 60 -> Color(0xFF5BBCFF)
    else -> Color(0xFFFA2803)
}

/**
 * Expects a JSON array of objects. Gson maps each object into a Map with numbers as Double and
 * nested arrays as Lists. Any parse error drops the whole result to an empty list, and a JSON null
 * literal also gives an empty list through the arr null check.
 */
private fun parseSubtitleData(json: String?): List<EvalSentence> {
    if (json.isNullOrEmpty()) return emptyList()
    return runCatching {
        // If an array element is not an object, Gson throws here, and getOrElse turns that into an
        // empty list.
        val arr = Gson().fromJson<List<Map<String, Any?>>>(
            json,
            object : TypeToken<List<Map<String, Any?>>>() {}.type
        )
        arr?.map { parseSentence(it) } ?: emptyList()
    }.getOrElse { emptyList() }
}

/**
 * Builds one sentence from its map. The text comes from "en" and falls back to "text", then to an
 * empty string. The score goes through numToDouble, so absent or non-numeric values become 0.0.
 */
private fun parseSentence(dict: Map<String, Any?>): EvalSentence {
    val text = dict["en"] as? String ?: dict["text"] as? String ?: ""
    val score = numToDouble(dict["score"])

    // The cast checks only that "words" is a List. An element that is not a Map throws inside
    // parseWord's caller, and the outer runCatching then discards every sentence.
    @Suppress("UNCHECKED_CAST")
    val rawWords = dict["words"] as? List<Map<String, Any?>> ?: emptyList()
    var words = rawWords.map { parseWord(it) }
    if (words.isEmpty() && text.isNotEmpty()) {
        words = text.split(" ").map { EvalWord(text = "$it ", score = score, phonetic = null, phonemes = emptyList()) }
    }

    // Non-string feedback entries are silently dropped.
    val feedback = (dict["feedback"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()

    return EvalSentence(
        text = text,
        score = score,
        words = words,
        feedback = feedback,
        audioUrl = dict["audio_url"] as? String,
        myAudioUrl = dict["my_audio_url"] as? String,
    )
}

/**
 * Builds one word. The text comes from "text" and falls back to "word". The phonetic is kept only
 * if it is a string.
 */
private fun parseWord(dict: Map<String, Any?>): EvalWord {
    val text = dict["text"] as? String ?: dict["word"] as? String ?: ""
    val score = numToDouble(dict["score"])
    val phonetic = dict["phonetic"] as? String

    @Suppress("UNCHECKED_CAST")
    val rawPhonemes = dict["phonemes"] as? List<Map<String, Any?>> ?: emptyList()
    val phonemes = rawPhonemes.map { p ->
        val s = numToDouble(p["score"]).toInt()
        EvalPhoneme(
            symbol = p["symbol"] as? String ?: "",
            actual = p["actual"] as? String ?: p["symbol"] as? String ?: "",
            judgment = p["judgment"] as? String ?: if (s >= 80) "高度一致" else "发音偏差",
            score = s,
            pass = s >= 60,
        )
    }
    // A space is always appended, even to an empty text. The detail card trims it again.
    return EvalWord(text = "$text ", score = score, phonetic = phonetic, phonemes = phonemes)
}

/**
 * Accepts any numeric type or a numeric string. For example, "85.5" gives 85.5, "abc" gives 0.0,
 * and null or any other type gives 0.0.
 */
private fun numToDouble(v: Any?): Double = when (v) {
    is Number -> v.toDouble()
    is String -> v.toDoubleOrNull() ?: 0.0
    else -> 0.0
}
