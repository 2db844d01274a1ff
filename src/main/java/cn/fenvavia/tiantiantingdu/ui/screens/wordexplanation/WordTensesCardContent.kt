/*
 * Renders each word form as a clickable pill that plays its voice, and highlights that pill's
 * speaker while its key is the active playback key. Keys come from list position, so the highlight
 * follows the index, not the content.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.audio.WordPlaybackCoordinator
import cn.fenvavia.tiantiantingdu.ui.screens.wordlearning.SpeakerIcon

/**
 * 词形变化胶囊：每条胶囊可单独点击播放，
 * 激活判定用 `"we.tense.$i"`，与当前播放键一致时喇叭高亮。
 */
@Composable
internal fun WordTensesCardContent(data: List<WETense>, activeKey: State<String?>) {
    data.forEachIndexed { i, tense ->
        val k = "we.tense.$i"
        // The click lambda is remembered per key and tense, so recompositions reuse the same
        // instance unless either changes.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(WE_PILL_BG)
                .clickable(onClick = remember(k, tense) { { playTenseVoice(k, tense) } })
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Null parts become empty strings, so a missing tense name with wordTense "ran" shows
            // " ran".
            Text(
                "${tense.tenseName.orEmpty()} ${tense.wordTense.orEmpty()}",
                color = Color(0xFF1A1A1A),
                fontSize = 14.sp,
            )
            // Reading activeKey.value here makes this pill recompose when the playing key changes.
            SpeakerIcon(activeKey.value == k, 11.dp)
        }
    }
}

/**
 * 播放词形变化
 */
private fun playTenseVoice(key: String, tense: WETense) {
    // Uses the En voice and falls back to Us only when En is null.
    WordPlaybackCoordinator.playWithFlash(key, tense.wordVoiceEn ?: tense.wordVoiceUs)
}
