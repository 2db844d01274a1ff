/*
 * Runs a spelling exercise in which the learner rebuilds a word by placing its shuffled phonics
 * segments into ordered cells. The segments of every syllable are flattened into one list, and all
 * state refers to segments by their index in that list. Each cell holds the index of the candidate
 * placed there, and the cursor marks the cell being filled. The checking effects play the matching
 * IPA clip as the cursor moves. Once every cell is filled the answer is judged once: a correct
 * answer calls onCorrect, and a wrong one triggers a delayed reset through a counter that a second
 * effect watches.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.audio.GuidingAudioPlayer
import cn.fenvavia.tiantiantingdu.core.audio.WordPlaybackCoordinator

import kotlinx.coroutines.delay

// ── 音标拼读
//   ─ "答" 区：按格填入候选字母，填满后统一判断
//   ─ 音标外框：圆角药丸 + 灰背景 + IPA 拆段（彩色）+ 蓝色音符
//   ─ 候选字符 FlexFlow 排版，已选 → 换底色并禁用；点击候选填入当前格
@Composable
fun PhoneticStepView(
    word: WordLearningData,
    onCorrect: () -> Unit,
) {
    // Only the phonetic line's voice icon uses this value; it is lit only while the value equals
    // that line's key.
    val activeKey by WordPlaybackCoordinator.activeKey.collectAsState()

    // 把所有音节的拆分数据展平成一个列表
    val phonicsFlat = remember(word.guid) {
        word.enSyllableSplitPhonicsData.flatMap { it.phonicsSplitDataList }
    }
    // 优先使用 phonicsSplitData，为空时回退到 enSyllableSplitData
    val syllableLetters = remember(word.guid) {
        word.phonicsSplitData.ifEmpty { word.enSyllableSplitData }
    }

    // Index of the cell the next pick fills; it can equal blanks.size only while blanks is still
    // empty.
    var cursor by remember(word.guid) { mutableStateOf(0) }
    // One entry per cell, holding the phonicsFlat index of the chosen candidate, or -1 when the
    // cell is empty. It stays empty until the first effect below fills it.
    val blanks = remember(word.guid) { mutableStateListOf<Int>() }
    // A shuffled permutation of the phonicsFlat indices that sets the on-screen order of the
    // candidate tiles.
    val candidatesOrder = remember(word.guid) { mutableStateListOf<Int>() }
    var isCompleted by remember(word.guid) { mutableStateOf(false) }
    var isCorrect by remember(word.guid) { mutableStateOf(false) }
    // Only ever incremented, so that each wrong answer restarts the reset effect even when the
    // previous one has already run.
    var wrongNonce by remember(word.guid) { mutableStateOf(0) }

    fun selectBlank(idx: Int) {
        cursor = idx
        // Clearing the tapped cell also frees its candidate, because a tile counts as used only
        // while its index is still in blanks.
        if (idx < blanks.size) blanks[idx] = -1
        isCompleted = false
        isCorrect = false
        phonicsFlat.getOrNull(cursor)?.letterSymbolFile?.takeIf { it.isNotEmpty() }?.let {
            WordPlaybackCoordinator.playIpa(it)
        }
    }

    /** 所有空格按顺序填，填满后统一判断。 */
    fun pickCandidate(candidateIdx: Int) {
        // Guards against picks made before the setup effect has filled blanks.
        if (cursor >= blanks.size) return
        blanks[cursor] = candidateIdx
        // The search runs from the start, so the first earlier cell cleared through selectBlank is
        // refilled before later empty ones.
        val nextEmpty = blanks.indexOf(-1)
        if (nextEmpty >= 0) {
            // 还有空位 → 跳到下一个空格并朗读对应音标
            cursor = nextEmpty
            phonicsFlat.getOrNull(cursor)?.letterSymbolFile?.takeIf { it.isNotEmpty() }?.let {
                WordPlaybackCoordinator.playIpa(it)
            }
        } else {
            isCompleted = true
            isCorrect = blanks.indices.all { i ->
                val ci = blanks[i]
                // Letters are compared, not indices, so identical segments are interchangeable.
                // For example, if segments 1 and 3 both read "e", placing candidate 3 in cell 1
                // and candidate 1 in cell 3 still counts as correct. A leftover -1 fails the range
                // check.
                ci in phonicsFlat.indices && phonicsFlat[ci].wordsLetter.trim().equals(phonicsFlat[i].wordsLetter.trim(), ignoreCase = true)
            }
            if (isCorrect) {
                onCorrect()
                GuidingAudioPlayer.play("right")
            } else {
                GuidingAudioPlayer.play("wrong")
                wrongNonce++
            }
        }
    }

    // Also keyed on the list size, so a word whose split data changes gets new cells and a fresh
    // shuffle.
    LaunchedEffect(word.guid, phonicsFlat.size) {
        cursor = 0
        isCompleted = false
        isCorrect = false
        blanks.clear()
        blanks.addAll(List(phonicsFlat.size) { -1 })
        candidatesOrder.clear()
        candidatesOrder.addAll((0 until phonicsFlat.size).shuffled())

        val firstItem = phonicsFlat.getOrNull(cursor)
        if (firstItem != null && firstItem.letterSymbolFile.isNotEmpty()) {
            // Delays the first clip so it starts shortly after the step appears, not at once.
            delay(350)
            WordPlaybackCoordinator.playIpa(firstItem.letterSymbolFile)
        }
    }

    // 答错后延迟重置所有空格，并重新朗读第一段音标
    LaunchedEffect(wrongNonce) {
        // Skips the run at composition, where the counter is still 0.
        if (wrongNonce <= 0) return@LaunchedEffect
        // Keeps the filled cells and the wrong state on screen for 900 ms before they are cleared.
        // The shuffled tile order is kept.
        delay(900)
        cursor = 0
        isCompleted = false
        isCorrect = false
        for (i in blanks.indices) blanks[i] = -1
        phonicsFlat.getOrNull(0)?.letterSymbolFile?.takeIf { it.isNotEmpty() }?.let { WordPlaybackCoordinator.playIpa(it) }
    }


    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A split with zero or one segment leaves nothing to arrange, so only the message is shown
        // and the rest of the column is skipped.
        if (phonicsFlat.size <= 1) {
            Spacer(modifier = Modifier.weight(1f))
            Text("单词无音标拆分", fontSize = 14.sp, color = Color(0xFF999999))
            Spacer(modifier = Modifier.weight(1f))
            return@Column
        }

        Spacer(modifier = Modifier.height(50.dp))
        // ── 已选格（"答"区）
        BlanksRow(
            blanks,
            { i -> phonicsFlat.getOrNull(i)?.wordsLetter ?: "" },
            cursor,
            isCompleted,
            isCorrect,
            { cellIdx -> selectBlank(cellIdx) },
        )

        Spacer(modifier = Modifier.height(23.dp))

        // ── 音标行（/IPA/ 拆段 + 蓝色音符）
        val key = "phonetic.line.${word.guid}"
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            val outerShape = RoundedCornerShape(99.dp)
            val outerBg = Color(0xFFF3F3F3)
            val outerPressInteraction = remember { MutableInteractionSource() }
            Row(
                modifier = Modifier
                    .defaultMinSize(minWidth = 173.dp, minHeight = 41.dp)
                    .clip(outerShape)
                    .background(outerBg)
                    .clickable(
                        interactionSource = outerPressInteraction,
                        indication = null,
                        onClick = { WordPlaybackCoordinator.playWithFlash(key, word.wordVoiceEn ?: word.wordVoiceUs) },
                    )
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("/", fontSize = 19.sp, color = Color(0xFF999999))
                syllableLetters.forEach { l ->
                    val text = l.letterSymbolShow.ifEmpty { l.letterSymbol }
                    Text(
                        text = text,
                        fontSize = 19.sp,
                        color = colorFromHex(l.wordsSymbolColor.ifEmpty { "1A1A1A" }),
                    )
                }
                Text("/", fontSize = 19.sp, color = Color(0xFF999999))
                BlueVoiceIcon(activeKey == key)
            }
        }

        Spacer(modifier = Modifier.height(45.dp))

        // ── 候选字符 FlexFlow（横纵间距 7 dp）
        FlexFlow(
            7.dp,
            7.dp,
            modifier = Modifier.fillMaxWidth(),
        ) {
            for (idx in candidatesOrder) {
                val ph = phonicsFlat[idx]
                // A candidate stays disabled and darker while any cell holds its index.
                val used = idx in blanks
                val bg = if (used) Color(0xFFA2B4CB) else Color(0xFFC8DEFB)
                val clickable = !used
                Box(
                    modifier = Modifier
                        .defaultMinSize(minWidth = 40.dp, minHeight = 49.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(bg)
                        .clickable(enabled = clickable, onClick = { pickCandidate(idx) })
                        .padding(horizontal = 7.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = ph.wordsLetter,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Medium,
                        color = colorFromHex(ph.wordsSymbolColor.ifEmpty { "1A1A1A" }),
                    )
                }
            }
        }
        Spacer(modifier = Modifier.weight(1f))
    }
}
