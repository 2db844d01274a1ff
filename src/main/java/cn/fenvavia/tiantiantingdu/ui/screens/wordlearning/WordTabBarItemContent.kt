/*
 * Draws one tappable, rounded tab in a lazy row, styled by comparing its index with currentIndex.
 * A tap only reports the index through onSelect, so the caller owns currentIndex and must update
 * it to move the highlight.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.StudyStore

// One tab of the word bar; the label falls back to a numbered placeholder when masked or unnamed.
@Composable
internal fun LazyItemScope.WordTabBarItemContent(
    items: List<StudyStore.WordBrief>,
    index: Int,
    currentIndex: Int,
    onSelect: (Int) -> Unit,
    maskWord: Boolean
) {
    // The index must lie within items; an out-of-range index throws instead of drawing an empty
    // tab.
    val w = items[index]
    // Selection comes only from the parameters, so the tab keeps no state of its own.
    val selected = index == currentIndex
    // Clip comes before background so the fill follows the rounded corners; indication = null
    // removes the ripple, leaving the colour change as the only tap feedback.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) Color(0xFF2E7BFF) else Color(0xFFF0F2F5))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onSelect(index) }
            )
            .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        // The placeholder is one-based: index 0 shows 词1 and index 4 shows 词5.
        Text(
            text = if (maskWord) "词${index + 1}" else w.name.ifEmpty { "词${index + 1}" },
            color = if (selected) Color.White else Color(0xFF666666),
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            fontSize = 14.sp,
            maxLines = 1,
        )
    }
}
