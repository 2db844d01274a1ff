/*
 * Draws one pill of a word-form card: segments with a voice are tinted and clickable, and play
 * through WordPlaybackCoordinator.playWithFlash with this chip's key. The speaker icon pulses
 * while the caller's active key equals that key. fromTokens returns a copy of the list in the same
 * order.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.core.audio.WordPlaybackCoordinator
import cn.fenvavia.tiantiantingdu.ui.screens.wordlearning.SpeakerIcon
import cn.fenvavia.tiantiantingdu.ui.screens.wordlearning.colorFromHex

/** 变形词卡片的一段文字：非空 [text]，颜色与发音为空串时表示没有。 */
data class TenseChipToken(val text: String, val color: String, val voice: String)

/**
 * 变形词卡片的胶囊：有发音的段可点击播放，播放键与当前播放键一致时喇叭闪烁；
 * 没有发音的段（如"过去式"这类名称）只显示文字。
 */
object TenseToken {
    /** 按原顺序给出要画的段。 */
    fun fromTokens(tokens: List<TenseChipToken>): List<TenseChipToken> = tokens.toList()

    /**
     * key identifies this chip's playback; active is the key the caller reports as currently
     * playing. Comparing them decides whether the speaker pulses.
     */
    @Composable
    operator fun invoke(token: TenseChipToken, key: String, active: String) {
        // An empty voice makes the segment a transparent, non-clickable label with no speaker
        // icon.
        val hasVoice = token.voice.isNotEmpty()
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(if (hasVoice) WE_PILL_BG else Color.Transparent)
                .clickable(enabled = hasVoice) { WordPlaybackCoordinator.playWithFlash(key, token.voice) }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The token's hex colour goes to colorFromHex with a dark grey as the supplied
            // default.
            Text(token.text, fontSize = 14.sp, color = colorFromHex(token.color, Color(0xFF1A1A1A)))
            if (hasVoice) SpeakerIcon(pulsing = active == key, size = 11.dp)
        }
    }
}
