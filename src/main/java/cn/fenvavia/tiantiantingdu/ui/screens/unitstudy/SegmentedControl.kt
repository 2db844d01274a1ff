/*
 * Draws a pill-shaped, three-option selector whose highlighted segment comes entirely from the
 * caller's selected index, with taps reported back through onSelect so the caller owns the state.
 * A companion Modifier extension hides content behind a blur and dim, or makes it fully
 * transparent on older Android versions.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

// Segmented control that picks the mask mode.
@Composable
internal fun SegmentedControl(
    width: Dp,
    height: Dp,
    labelFontSize: TextUnit,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    // Option order fixes the indices passed to onSelect: 0, 1 and 2.
    val labels = listOf("无遮盖", "遮英文", "遮中文")
    Row(
        modifier = Modifier
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(99.dp))
            .border(1.dp, Color(0xFF1592FF), RoundedCornerShape(99.dp)),
    ) {
        // A selected value outside 0..2 highlights no segment and shows both separators.
        labels.forEachIndexed { index, label ->
            val isSelected = selected == index
            // Separators go only between segments, so two are drawn for three labels.
            val isLast = index == labels.lastIndex
            // The separator is hidden next to the selected segment.
            val separatorHidden = isSelected || selected == index + 1
            // Remembered per loop position, which stays stable because the label list never
            // changes.
            val interactionSource = remember { MutableInteractionSource() }
            // Weight 1f splits the width left after the two 1dp separators equally. With
            // indication null, taps show no ripple, only the colour change.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .background(if (isSelected) Color(0xFF1592FF) else Color.Transparent)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = { onSelect(index) },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = if (isSelected) Color.White else Color(0xFF1592FF),
                    fontSize = labelFontSize,
                    fontWeight = FontWeight.Medium,
                )
            }
            // With selected = 1, both separators are hidden: the first because selected equals
            // index + 1, the second because its own segment is selected.
            if (!isLast) {
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .fillMaxHeight()
                        .background(if (separatorHidden) Color.Transparent else Color(0xFF1592FF)),
                )
            }
        }
    }
}

// When enabled, blurs and dims the content; where blur is unavailable the content is hidden instead.
internal fun Modifier.coverIf(enabled: Boolean): Modifier {
    // Returning the receiver unchanged leaves the modifier chain untouched when not enabled.
    if (!enabled) return this
    // Modifier.blur only takes effect from Android 12 (API 31), hence the version check.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        this.blur(7.dp).graphicsLayer { alpha = 0.55f }
    } else {
        // Fully transparent here, so the content still takes its layout space.
        this.graphicsLayer { alpha = 0f }
    }
}
