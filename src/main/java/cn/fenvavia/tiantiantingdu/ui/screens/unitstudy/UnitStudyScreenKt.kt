/*
 * Draws a bottom control bar for the read-text view that holds no state of its own: it reads two
 * flows from UnitStudyViewModel and sends each tap back to one model method. The cover index picks
 * one of three icon and label pairs, and the playing flag picks the play or pause glyph. A tap
 * changes state only in the model, and the footer redraws once the collected flows emit the new
 * values.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Footer bar of the read-text view: cover-mode toggle, play/pause and follow-read.
@Composable
internal fun ReadTextFooter(model: UnitStudyViewModel) {
    // collectAsState subscribes only while the footer is composed, and each new emission
    // recomposes the whole footer.
    val coverIdx by model.readCoverIndex.collectAsState()
    val playing by model.isReadPlaying.collectAsState()

    // Modulo 3 keeps the choice within three modes even if the model counts upward without
    // wrapping, so index 4 gives 4 % 3 = 1, which is VisibilityOff. A negative index gives a
    // negative remainder in Kotlin and falls to the else branch.
    val coverIcon = when (coverIdx % 3) {
        0 -> Icons.Filled.Visibility
        1 -> Icons.Filled.VisibilityOff
        else -> Icons.Filled.Translate
    }
    // This mapping must match the icon mapping above case by case, or the icon and label would
    // disagree. Index 1 pairs VisibilityOff with "遮英文".
    val coverLabel = when (coverIdx % 3) {
        0 -> "无遮掩"
        1 -> "遮英文"
        else -> "遮中文"
    }

    // background comes before navigationBarsPadding, so the white fill also covers the system
    // navigation-bar inset while the buttons sit above it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .padding(horizontal = 0.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 遮罩切换
        Column(
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { model.cycleReadCover() },
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The enclosing clickable passes indication = null, so taps show no ripple. The
            // remembered interaction source stays the same across recompositions.
            Icon(coverIcon, null, Modifier.size(22.dp), tint = Color(0xFF333333L))
            Text(coverLabel, fontSize = 12.sp, color = Color(0xFF666666L))
        }

        // 播放/暂停（大按钮）
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(50))
                .background(Color(0xFF1592FFL))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { model.toggleReadPlayPause() },
            contentAlignment = Alignment.Center,
        ) {
            // The icon shows the action a tap will take: Pause while playing. The 52dp box is
            // clipped to RoundedCornerShape(50) before its background is drawn, so the blue fill
            // forms a circle.
            Icon(
                if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                null,
                Modifier.size(24.dp),
                tint = Color.White,
            )
        }

        // 跟读
        Column(
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { model.goFollowRead() },
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This target reads no state, so its icon and label never change. A tap only calls
            // goFollowRead.
            Icon(Icons.Filled.Mic, null, Modifier.size(22.dp), tint = Color(0xFF333333L))
            Text("跟读", fontSize = 12.sp, color = Color(0xFF666666L))
        }
    }
}
