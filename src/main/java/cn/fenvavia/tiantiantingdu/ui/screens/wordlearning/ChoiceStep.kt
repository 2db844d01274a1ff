/*
 * Renders a word-choice quiz step: a word card, a tappable phonetic line that plays the word's
 * audio through the shared playback coordinator, and a column of answer options. Tapping an option
 * adds its index to a local selection set, which recolors that option and shows a check or a
 * cross. A correct pick plays the "right" cue and calls onCorrect, and a wrong pick plays only
 * "wrong". The phonetic line is highlighted from the coordinator's activeKey flow, so it lights up
 * only while this row's key is the one being played.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.audio.GuidingAudioPlayer
import cn.fenvavia.tiantiantingdu.core.audio.WordPlaybackCoordinator

/**
 * 选择环节页面视图
 *
 * - 答对播放 right 并触发 onCorrect；答错仅播放 wrong。
 * - 页面本地维护 selectedOptions 集合（随单词重置），控制选项的选中态显示。
 */
@Composable
fun ChoiceStepContent(
    wordName: String,
    phonetic: String,
    audio: String,
    options: List<WordChoiceOption>,
    onCorrect: () -> Unit,
) {
    // Collected as Compose state, so any change to the coordinator's current key recomposes this
    // step and updates the phonetic highlight.
    val activeKey by WordPlaybackCoordinator.activeKey.collectAsState()
    // Keyed on wordName, so moving to a different word discards earlier picks. Two consecutive
    // words with the same name would keep the same selection. Entries are positions in options,
    // not option identities.
    var selectedOptions by remember(wordName) { mutableStateOf<Set<Int>>(emptySet()) }

    Column(
        modifier = Modifier
            .fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(29.dp))

        // 单词主卡（虚线卡）
        DashedWordCard(wordName = wordName)

        Spacer(modifier = Modifier.height(29.dp))

        // 音标 + 喇叭（当前播放的 key 与本行一致时高亮）
        val phoneticKey = "choice.phonetic.$wordName"
        // The same key is used both to start playback and to test for the highlight. For the word
        // "apple" it is "choice.phonetic.apple", so the line is highlighted only while that key is
        // active in the coordinator.
        GrayPhoneticLine(
            phonetic = phonetic,
            active = activeKey == phoneticKey,
            onTap = { WordPlaybackCoordinator.playWithFlash(phoneticKey, audio) },
        )

        // 选项区
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp)
                .padding(top = 25.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The loop iterates by index because the selection set stores positions, and each
            // click handler captures its own index.
            for (index in options.indices) {
                val option = options[index]
                val chosen = index in selectedOptions
                // rightFlg is nullable, so both null and false are treated as a wrong answer.
                val correct = option.rightFlg == true

                // background/border/color 三态：未选 → 灰底无描边；选中正确 → 绿底+绿描边+勾；选中错误 → 红底+红描边+叉
                val backgroundColor = when {
                    !chosen -> Color(0xFFF3F3F3)
                    correct -> Color(0xFFE7FAF4)
                    else -> Color(0xFFFCECEC)
                }
                val borderColor = when {
                    !chosen -> Color.Transparent
                    correct -> Color(0xFF2EC39A)
                    else -> Color(0xFFE29399)
                }
                val colorText = when {
                    !chosen -> Color(0xFF1A1A1A)
                    correct -> Color(0xFF2EC39A)
                    else -> Color(0xFFE29399)
                }

                // Remembered by position within the loop, so each option slot keeps its own source
                // across recompositions. Passing indication = null below removes the press ripple.
                val interactionSource = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(backgroundColor)
                        .border(width = 1.dp, color = borderColor, shape = RoundedCornerShape(4.dp))
                        .clickable(interactionSource = interactionSource, indication = null) {
                            // Repeat taps on an already chosen option are ignored, so its cue and
                            // onCorrect fire at most once per word. Other options stay tappable
                            // after a correct pick, so several correct options would each call
                            // onCorrect.
                            if (index in selectedOptions) return@clickable
                            // Assigning a new set, rather than mutating the old one, is what
                            // triggers recomposition with the new colors and icon.
                            selectedOptions = selectedOptions + index
                            if (correct) {
                                GuidingAudioPlayer.play("right")   // 答对
                                onCorrect()
                            } else {
                                GuidingAudioPlayer.play("wrong")   // 答错
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The label prefers the chinese parts joined with no separator, falling back
                    // to name and then to an empty string; for example, ["a", "b"] is shown as
                    // "ab". The 40dp side padding keeps the text clear of the status icon.
                    Text(
                        text = option.chinese?.joinToString("") ?: option.name.orEmpty(),
                        fontSize = 15.sp,
                        color = colorText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 40.dp),
                    )
                    // The row fills the box and aligns its content to the end and top, placing the
                    // icon in the top-right corner. The 12dp spacer after the icon keeps it off
                    // the edge.
                    if (chosen) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Icon(
                                imageVector = if (correct) Icons.Filled.CheckCircle else Icons.Filled.Cancel,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(20.dp)
                                    .padding(end = 0.dp),
                                tint = if (correct) Color(0xFF2EC39A) else Color(0xFFE29399),
                            )
                            Spacer(modifier = Modifier.size(12.dp))
                        }
                    }
                }
            }
        }
    }
}
