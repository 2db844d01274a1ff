/*
 * Compose UI for a spelling exercise in which the learner rebuilds a word by tapping shuffled
 * syllable letters into ordered blanks. SpellingStepContent holds the state: blanks store indices
 * into syllableData, plus a cursor, completion flags and a wrong-answer counter. BlanksRow only
 * draws that state and reports blank taps back to selectBlank. Candidate taps go through
 * pickCandidate, which fills the blank at the cursor, moves to the next empty one and grades the
 * word once none are left. Two LaunchedEffects handle per-word setup and the delayed reset after a
 * wrong answer.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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

/**
 * Spelling step: fill the syllable blanks in order from shuffled candidates.
 *
 *  • Tapping a blank makes it the current target, clears it and plays that letter's cue.
 *  • Tapping a candidate fills the blank under the cursor and advances the cursor.
 *  • Once every blank is filled: all-correct → guiding-audio "right" then onCorrect;
 *    any wrong → guiding-audio "wrong", then reset and replay the first prompt.
 *  • If the word has no syllable split, a notice is shown instead.
 */
@Composable
fun SpellingStepContent(
    wordName: String,
    syllableData: List<SyllableLetter>,
    onCorrect: () -> Unit,
) {
    // Only the phonetic pill compares against this key, so its icon pulses just while the
    // coordinator reports phoneticKey as active.
    val activeKey by WordPlaybackCoordinator.activeKey.collectAsState()

    // State is keyed on the word.
    val blanks = remember(wordName) { mutableStateListOf<Int>() } // -1 = empty, else index into syllableData
    // A shuffled permutation of syllableData indices that sets the display order of the candidate
    // chips; it is empty until the setup effect runs.
    val candidatesOrder = remember(wordName) { mutableStateListOf<Int>() }
    var cursor by remember(wordName) { mutableStateOf(0) }
    var isCompleted by remember(wordName) { mutableStateOf(false) }
    var isCorrect by remember(wordName) { mutableStateOf(false) }
    // A counter rather than a flag, so each wrong answer gives the reset effect a new key, even
    // after several wrong answers in a row.
    var wrongNonce by remember(wordName) { mutableStateOf(0) }

    // Prefers the IPA symbol file over the letter voice, and plays nothing when both are empty.
    fun playCue(sl: SyllableLetter) {
        if (sl.letterSymbolFile.isNotEmpty()) WordPlaybackCoordinator.playIpa(sl.letterSymbolFile)
        else if (sl.letterVoice.isNotEmpty()) WordPlaybackCoordinator.play(sl.letterVoice)
    }
    // Clearing the tapped blank also re-enables the chip that was in it, because a chip counts as
    // used only while its index sits in blanks; resetting the flags drops the green or red
    // colours.
    fun selectBlank(i: Int) {
        cursor = i
        if (i < blanks.size) blanks[i] = -1
        isCompleted = false; isCorrect = false
        syllableData.getOrNull(cursor)?.let(::playCue)
    }
    fun pickCandidate(i: Int) {
        // The cursor can stand past the last blank only when syllableData is empty, so this guards
        // the index write.
        if (cursor >= blanks.size) return
        blanks[cursor] = i
        // Searches from the start, not from the cursor: with blanks [-1, 2, -1] and the cursor on
        // 2, filling it sends the cursor back to 0.
        val next = blanks.indexOf(-1)
        if (next >= 0) {
            cursor = next
            syllableData.getOrNull(cursor)?.let(::playCue)
        } else {
            isCompleted = true
            // Compares letter text, not indices, ignoring case and surrounding spaces, so two
            // syllables with the same letter may swap places: blanks [1, 0] over letters "e", "E"
            // grade as correct.
            isCorrect = blanks.indices.all { j ->
                val filled = blanks[j]
                filled in syllableData.indices &&
                    syllableData[filled].wordsLetter.trim().equals(syllableData[j].wordsLetter.trim(), true)
            }
            if (isCorrect) {
                // onCorrect is called right after the sound starts, without waiting for it to
                // finish.
                GuidingAudioPlayer.play("right"); onCorrect()
            } else {
                // isCompleted stays true, so the blanks show red until the reset effect clears
                // them.
                GuidingAudioPlayer.play("wrong"); wrongNonce += 1
            }
        }
    }

    // Initialize for this word; play first prompt after a short delay.
    LaunchedEffect(wordName, syllableData.size) {
        cursor = 0; isCompleted = false; isCorrect = false
        blanks.clear(); blanks.addAll(List(syllableData.size) { -1 })
        // Candidate order is shuffled per word.
        candidatesOrder.clear(); candidatesOrder.addAll((syllableData.indices).shuffled())
        if (syllableData.isNotEmpty()) { delay(350); playCue(syllableData[cursor]) }
    }

    // Wrong → reset and replay first prompt.
    LaunchedEffect(wrongNonce) {
        // The counter is 0 on first composition and whenever wordName changes, so no reset runs
        // then.
        if (wrongNonce <= 0) return@LaunchedEffect
        // The 900 ms pause keeps the red state and the "wrong" sound visible before every blank is
        // emptied and the cursor goes back to the first letter.
        delay(900); cursor = 0; isCompleted = false; isCorrect = false
        for (i in blanks.indices) blanks[i] = -1
        syllableData.getOrNull(0)?.let(::playCue)
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Weighted spacers on both sides center the notice vertically.
        if (syllableData.isEmpty()) {
            Spacer(Modifier.weight(1f))
            Text("单词无拼读拆分", color = Color(0xFF999999), fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
        } else {
            Spacer(Modifier.height(50.dp))

            // ===== Top blanks row =====
            BlanksRow(blanks, { syllableData.getOrNull(it)?.wordsLetter.orEmpty() }, cursor, isCompleted, isCorrect,
                onTapBlank = ::selectBlank)

            Spacer(Modifier.height(23.dp))

            // ===== Phonetic row: /…/ colored segments + blue voice button =====
            val phoneticKey = "spelling.phonetic.$wordName"
            // Tapping anywhere on the pill plays through playWithFlash with phoneticKey, the same
            // key the icon below checks to decide whether to pulse.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Row(
                    modifier = Modifier
                        .defaultMinSize(minWidth = 173.dp, minHeight = 41.dp)
                        .clip(RoundedCornerShape(99.dp))
                        .background(Color(0xFFF3F3F3))
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                            WordPlaybackCoordinator.playWithFlash(phoneticKey, null)
                        }
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text("/", color = Color(0xFF999999), fontSize = 19.sp)
                    // Each syllable's symbol is drawn in its own colour, and an empty colour falls
                    // back to "1A1A1A".
                    syllableData.forEach { sl ->
                        Text(
                            sl.letterSymbol,
                            color = colorFromHex(sl.wordsSymbolColor.ifEmpty { "1A1A1A" }),
                            fontSize = 19.sp,
                        )
                    }
                    Text("/", color = Color(0xFF999999), fontSize = 19.sp)
                    Spacer(Modifier.height(0.dp))
                    BlueVoiceIcon(pulsing = activeKey == phoneticKey)
                }
            }

            Spacer(Modifier.height(45.dp))

            // ===== Candidate chips: tapping an unused one fills the blank under the cursor =====
            FlexFlow(
                spacing = 7.dp, runSpacing = 7.dp,
                modifier = Modifier.fillMaxWidth(),
            ) {
                for (idx in candidatesOrder) {
                    val sl = syllableData[idx]
                    // A chip placed in any blank is darker and cannot be clicked; tapping that
                    // blank frees it again.
                    val used = idx in blanks
                    Box(
                        modifier = Modifier
                            .defaultMinSize(minWidth = 40.dp, minHeight = 49.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (used) Color(0xFFA2B4CB) else Color(0xFFC8DEFB))
                            .clickable(enabled = !used) { pickCandidate(idx) }
                            .padding(horizontal = 7.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            sl.wordsLetter,
                            color = colorFromHex(sl.wordsSymbolColor.ifEmpty { "1A1A1A" }),
                            fontSize = 30.sp, fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }

            Spacer(Modifier.weight(1f))
        }
    }
}

/** Row of answer blanks; colours reflect the cursor and the completed result. */
@Composable
fun BlanksRow(
    blanks: List<Int>,
    dataLetter: (Int) -> String,
    cursor: Int,
    isCompleted: Boolean,
    isCorrect: Boolean,
    onTapBlank: (Int) -> Unit,
) {
    FlexFlow(
        spacing = 7.dp, runSpacing = 7.dp,
        modifier = Modifier.fillMaxWidth(),
    ) {
        blanks.forEachIndexed { i, filledIdx ->
            val ch = if (filledIdx >= 0) dataLetter(filledIdx) else ""
            val active = cursor == i

            val bg: Color
            val stroke: Color
            // Completion colours take priority over the cursor: green for correct, red for wrong;
            // only unfinished rows show the blue cursor stroke.
            if (isCompleted && isCorrect) {
                bg = Color(0xFFE7FAF4); stroke = Color(0xFF2EC39A)
            } else if (isCompleted && !isCorrect) {
                bg = Color(0xFFFCECEC); stroke = Color(0xFFEB4344)
            } else {
                bg = Color.White; stroke = if (active) Color(0xFF2E7BFF) else Color(0xFFCACACA)
            }

            // The border is 2 dp on the cursor blank and on every blank once the word is complete,
            // and 1 dp otherwise.
            Box(
                modifier = Modifier
                    .defaultMinSize(minWidth = 40.dp, minHeight = 49.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(bg)
                    .border(
                        width = if (active || isCompleted) 2.dp else 1.dp,
                        color = stroke,
                        shape = RoundedCornerShape(8.dp),
                    )
                    .clickable { onTapBlank(i) }
                    .padding(horizontal = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    ch,
                    fontSize = 30.sp, fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
