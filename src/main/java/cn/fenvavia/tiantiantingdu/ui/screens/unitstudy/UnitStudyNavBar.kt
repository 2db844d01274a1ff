/*
 * Draws the unit study screen's top bar and its horizontally scrolling unit tab row. NavBar places
 * a back arrow that calls Router.pop() and a centred title. UnitTabBar renders one tab per
 * UnitTabItem and highlights each tab whose guid equals selectedGuid. A tap only reports the guid
 * through onSelect, so the caller owns the selection and must pass the new selectedGuid back for
 * the highlight to move.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.core.Router

// ─── [S1] NavBar ──────────────────────────────────────────────

@Composable
internal fun NavBar() {
    // The children align themselves, so the title is centred across the full bar width no matter
    // how wide the back arrow is.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // 返回按钮
        val interactionSource = remember { MutableInteractionSource() }
        // The clickable comes after padding and size, so only the 28dp icon is tappable and the
        // 8dp start padding is not; indication = null removes the ripple.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = "返回",
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 8.dp)
                .size(28.dp)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = { Router.pop() },
                ),
            tint = Color(0xFF1A1A1A),
        )

        // 标题"单元学习"
        Text(
            text = "单元学习",
            modifier = Modifier.align(Alignment.Center),
            color = Color(0xFF1A1A1A),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

// ─── [S2] 单元 Tab 栏 ─────────────────────────────────────────

@Composable
internal fun UnitTabBar(
    units: List<UnitTabItem>,
    selectedGuid: String,
    onSelect: (String) -> Unit,
) {
    // The padding comes after horizontalScroll, so it scrolls with the tabs; 36dp minus 2 × 6dp
    // leaves 24dp of height for each tab column.
    Row(
        modifier = Modifier
            .height(36.dp)
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // If no guid matches selectedGuid, no tab is highlighted; duplicate guids would highlight
        // several tabs.
        units.forEach { unit ->
            val selected = unit.guid == selectedGuid
            // This is remembered by its position in the loop, not by unit, because no key() wraps
            // the body.
            val interactionSource = remember { MutableInteractionSource() }
            // Tapping the tab that is already selected still calls onSelect.
            Column(
                modifier = Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = { onSelect(unit.guid) },
                ),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // With maxLines = 1 and no width limit, long titles widen the row, which scrolls
                // instead of wrapping.
                Text(
                    text = unit.title,
                    fontSize = 16.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (selected) Color(0xFF1592FF) else Color(0xFF333333),
                    maxLines = 1,
                )
                // The underline is always laid out and only turns transparent, so a tab keeps its
                // size when selection changes.
                Box(
                    modifier = Modifier
                        .width(18.dp)
                        .height(2.dp)
                        .background(
                            if (selected) Color(0xFF1592FF) else Color.Transparent,
                        ),
                )
            }
        }
    }
}
