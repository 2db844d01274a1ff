/*
 * Compose building blocks for the login screen: a translucent white pill-shaped feedback button
 * that reports taps through a callback, and a tinted, rotated music-note icon placed by its centre
 * point.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Decorative music note of the given size, centred on (dx, dy).
@Composable
private fun HeroNote(size: Float, alpha: Float, angle: Float, dx: Float, dy: Float) {
    // Subtracting half the size turns the centre into the top-left offset, e.g. size 24 at (100,
    // 50) starts at (88, 38); rotate comes after size, so it turns about that square's centre.
    Icon(Icons.Filled.MusicNote, null, Modifier.offset((dx - size / 2).dp, (dy - size / 2).dp).size(size.dp).rotate(angle), Color.White.copy(alpha = alpha))
}

@Composable
internal fun FeedbackButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clip comes before background and clickable so both the fill and the ripple follow the pill;
    // padding after clickable keeps the padded edges tappable.
    Row(
        modifier.height(30.dp).clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.2f))
            .clickable { onClick() }
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Outlined.Feedback, null, Modifier.size(14.dp), Color.White)
        // Converting 12.dp through the current density gives an sp value that cancels the user's
        // font scale, so the label stays 12dp tall inside the fixed 30dp pill.
        Text("登录反馈", color = Color.White, fontSize = with(LocalDensity.current) { 12.dp.toSp() }, fontWeight = FontWeight.Medium)
    }
}
