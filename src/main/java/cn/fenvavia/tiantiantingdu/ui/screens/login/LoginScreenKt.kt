/*
 * Draws a two-option sign-in mode switch. ModeSelector lays a pill-shaped track and splits it
 * between two ModeItem children, mapping index 0 and 1 to each item's active flag and reporting
 * taps back through onSelect. No selection state is kept here: the caller owns `selected` and must
 * pass the new value back for the highlight to move.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// The mode selector and the mode item of the login screen:
// the tab-like controls that switch between phone and account sign-in.
private val Field = Color(0.955f, 0.959f, 0.973f)
private val InactiveTab = Color(0.43f, 0.43f, 0.43f)

@Composable
internal fun ModeSelector(scale: LoginScale, selected: Int, onSelect: (Int) -> Unit) {
    // Padding comes after background, so a band of the track color stays visible around both
    // items.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(Field)
            .padding(scale.dp(4f)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights give each item half the row. A `selected` value other than 0 or 1 leaves
        // neither item highlighted.
        ModeItem(scale, "手机号登录", Icons.Outlined.PhoneIphone, selected == 0, Modifier.weight(1f)) { onSelect(0) }
        ModeItem(scale, "账号密码登录", Icons.Outlined.Person, selected == 1, Modifier.weight(1f)) { onSelect(1) }
    }
}

@Composable
private fun ModeItem(scale: LoginScale, label: String, icon: ImageVector, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The same color tints both the icon and the label, so they switch between Blue and gray
    // together.
    val color = if (active) Blue else InactiveTab
    // In the active chain, shadow comes before clip so the shadow is not cut off, and clip comes
    // before background so the gradient follows the pill shape. The clickable has no indication,
    // so a tap shows no ripple.
    Box(
        modifier = modifier
            .height(scale.dp(44f))
            .then(if (active) Modifier
                .shadow(1.5.dp, RoundedCornerShape(50), ambientColor = Blue.copy(alpha = .10f), spotColor = Blue.copy(alpha = .18f))
                .clip(RoundedCornerShape(50))
                .background(Brush.horizontalGradient(listOf(Color(0.96f, 0.985f, 1f), Color.White)))
                .drawBehind {
                    // The underline is inset by this amount on each side. For example, a
                    // 160px-wide item with a 28px inset gets a 104px line from x=28 to x=132,
                    // fading to transparent at both ends.
                    val padding = (scale.s * 14f).dp.toPx()
                    // The rectangle is placed flush with the bottom edge.
                    val lineHeight = 1.2.dp.toPx()
                    drawRect(
                        brush = Brush.horizontalGradient(listOf(Color.Transparent, Blue, Color.Transparent), startX = padding, endX = size.width - padding),
                        topLeft = Offset(padding, size.height - lineHeight),
                        size = Size(size.width - padding * 2, lineHeight),
                    )
                } else Modifier.clip(RoundedCornerShape(50)))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { onClick() }),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(scale.dp(9f))) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(scale.dp(20f)), tint = color)
            // maxLines = 1 keeps the longer label on a single line within its half-width slot.
            Text(label, color = color, fontSize = scale.sp(14.5f), fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}
