/*
 * Draws the word header of a learning step: a pale card showing one word in large bold type
 * between ruled lines, and a tappable gray pill showing the phonetic spelling beside a voice icon.
 * DashedWordCard stacks three full-width layers in one 53dp Box, so later layers draw over earlier
 * ones and all share the same vertical frame. GrayPhoneticLine keeps no state of its own; the
 * caller owns the active flag and decides what a tap does.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DashedWordCard(wordName: String) {
    // Card背景
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(53.dp)
            .background(Color(0xFFF0F8FF)),
        contentAlignment = Alignment.Center
    ) {
        // 上下虚线
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(53.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // With 16dp above, 16dp below and two 1dp lines, the weighted spacer takes the
            // remaining 19dp of the 53dp height, so the dashed lines sit 16dp and 36dp from the
            // top.
            Spacer(modifier = Modifier.height(16.dp))
            DashedHorizontalLine(
                color = Color(0xFF92DDFF),
                modifier = Modifier.fillMaxWidth().height(1.dp)
            )
            Spacer(modifier = Modifier.weight(1f))
            DashedHorizontalLine(
                color = Color(0xFF92DDFF),
                modifier = Modifier.fillMaxWidth().height(1.dp)
            )
            Spacer(modifier = Modifier.height(16.dp))
        }

        // 单词文字，水平滚动
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // horizontalScroll measures its content with unbounded width, so fillMaxWidth inside
            // the Row cannot set a minimum; the viewport width is read here first and passed down
            // as a minimum width.
            val minW = this.maxWidth
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
            ) {
                // 至少占满可用宽度，使短单词居中
                Box(
                    modifier = Modifier.defaultMinSize(minWidth = minW),
                    contentAlignment = Alignment.Center
                ) {
                    // A word wider than the viewport stays on one line and is reached by scrolling
                    // instead of wrapping or shrinking.
                    Text(
                        text = wordName,
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = Color(0xFF1A1A1A),
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }
        }

        // 实线位置与高度与上一只一致
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(53.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This layer draws last, so its lines lie over the text; the 51dp weighted spacer puts
            // them on the card's top and bottom edges, 0dp and 52dp from the top.
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF92DDFF)))
            Spacer(modifier = Modifier.weight(1f))
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF92DDFF)))
        }
    }
}

@Composable
fun GrayPhoneticLine(phonetic: String, active: Boolean, onTap: () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Remembered so the same interaction source survives recomposition; with indication set to
        // null a tap shows no ripple.
        val interactionSource = remember { MutableInteractionSource() }
        // clip comes before background so the gray fill takes the pill shape, and clickable comes
        // before padding so the padded sides also take taps; a 99dp radius exceeds half the 41dp
        // minimum height, so the ends are fully round.
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = 41.dp)
                .clip(RoundedCornerShape(99.dp))
                .background(Color(0xFFF3F3F3))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = { onTap() }
                )
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The slashes are added here around phonetic, so an empty value still shows as //.
            Text(text = "/$phonetic/", color = Color(0xFF756962), fontSize = 19.sp)
            BlueVoiceIcon(active)
        }
    }
}
