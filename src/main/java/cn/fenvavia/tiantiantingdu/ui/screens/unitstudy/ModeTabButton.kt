/*
 * Draws one tab of a row of mode tabs: a 50dp-tall clickable row with an icon and a label, whose
 * top corners are rounded by position and whose colours follow selection. The caller owns which
 * tab is selected and passes it in, and a tap is only reported through onClick.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ModeTabButton(
    text: String,
    icon: ImageVector,
    selected: Boolean,
    isLeftmost: Boolean,
    isRightmost: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The corner radius is given to the shape in pixels, so 20dp is converted with the current
    // density, for example 40px at density 2.
    val radius = with(LocalDensity.current) { 20.dp.toPx() }
    // The rightmost tab rounds both top corners; otherwise only the outer one.
    val shape = when {
        // Rightmost is checked first, so a lone tab that is both leftmost and rightmost gets both
        // corners rounded.
        isRightmost -> SelectiveCornerShape(radius, topLeft = true, topRight = true)
        isLeftmost  -> SelectiveCornerShape(radius, topLeft = true)
        else        -> SelectiveCornerShape(radius, topRight = true)
    }
    // A selected tab gets a flat light fill; an unselected one gets a blue top-to-bottom gradient.
    // Because it is applied after the clip, the fill stays inside the rounded shape.
    val bg = if (selected)
        Modifier.background(Color(0xFFF1F9FF))
    else
        Modifier.background(
            Brush.verticalGradient(listOf(Color(0xFF63B5FE), Color(0xFFC2E1FF)))
        )
    // The icon and the text share this colour: blue on the light fill, white on the gradient.
    val fg = if (selected) Color(0xFF1592FF) else Color.White
    Row(
        modifier = modifier
            .height(50.dp)
            .then(Modifier.clip(shape))
            .then(bg)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onClick() }
            ),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the text next to it already names the tab.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = fg)
        Text(text = text, color = fg, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}
