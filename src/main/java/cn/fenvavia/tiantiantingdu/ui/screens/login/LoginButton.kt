/*
 * Draws a full-width, pill-shaped login button whose sizes and text sizes all pass through the dp
 * and sp conversions of LoginScale. While loading, taps are switched off and a white spinner takes
 * the place of the content. Otherwise a centred label shows, with a round arrow badge pinned to
 * the right edge, over a gradient that runs from CtaStart to Blue.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Colours used by the login screen.
private val CtaStart = Color(0.4f, 0.71f, 1.0f)

// Draws the login button: a progress spinner while loading, otherwise the
// label with an arrow badge at the end.
@Composable
internal fun LoginButton(
    scale: LoginScale,
    isLoading: Boolean,
    onClick: () -> Unit,
) {
    // The value 50 is a percentage, so the corners round to half the height and both ends come out
    // as half-circles. The shadow, clip and border all share this one shape so their outlines
    // match.
    val shape = RoundedCornerShape(50)
    // Order matters here: the shadow comes before the clip so it is not cut off. The clip comes
    // before the background and clickable so the gradient and the touch ripple stay inside the
    // pill.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(scale.dp(57f))
            .shadow(
                scale.dp(6f),
                shape,
                ambientColor = Blue.copy(alpha = 0.20f),
                spotColor = Blue.copy(alpha = 0.35f),
            )
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(CtaStart, Blue)))
            .border(1.dp, Color.White.copy(alpha = 0.30f), shape)
            .clickable(enabled = !isLoading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The same flag turns off clickable above, so onClick cannot fire again while loading.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(scale.dp(22f)),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            // The label and the badge are both children of the outer Box. The label keeps the
            // Box's centre alignment, so it stays centred whatever the badge does.
            Text(
                text = "登 录",
                color = Color.White,
                fontSize = scale.sp(21f),
                fontWeight = FontWeight.SemiBold,
                letterSpacing = scale.sp(2f),
            )
            // Padding is applied before size, so the 38-unit circle sits 14 units in from the
            // right edge.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = scale.dp(14f))
                    .size(scale.dp(38f))
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.26f)),
                contentAlignment = Alignment.Center,
            ) {
                // A null description marks the arrow as decorative; the label text carries the
                // meaning.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = null,
                    modifier = Modifier.size(scale.dp(22f)),
                    tint = Color.White,
                )
            }
        }
    }
}
