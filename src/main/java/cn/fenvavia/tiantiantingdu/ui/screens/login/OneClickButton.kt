/*
 * Draws the full-width, pill-shaped "log in with this phone's number" button for the login screen.
 * While `loading` is true it shows a spinner and ignores taps; otherwise it shows a phone icon and
 * label. All sizes except the border and spinner stroke go through `scale.dp`/`scale.sp`.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Float RGB components on a 0..1 scale, fixed regardless of the app theme.
 */
private val OneClickBg = Color(0.95f, 0.972f, 1.0f)

@Composable
internal fun OneClickButton(scale: LoginScale, loading: Boolean, onClick: () -> Unit) {
    // The 50 is a percentage of the smaller side, so with the 47-unit height the ends become full
    // semicircles. The same shape is reused for clip and border so the outline follows the clipped
    // background.
    val shape = RoundedCornerShape(50)
    Box(
        Modifier
            .fillMaxWidth()
            .height(scale.dp(47f))
            .clip(shape)
            .background(OneClickBg)
            .border(1.dp, Blue.copy(alpha = 0.23f), shape)
            .clickable(enabled = !loading) { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // The Box keeps its fixed height, so swapping the label for the spinner does not resize
        // the button.
        if (loading) {
            CircularProgressIndicator(
                Modifier.size(scale.dp(20f)),
                color = Blue,
                strokeWidth = 2.dp,
            )
        } else {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(scale.dp(8f)),
            ) {
                // No content description, because the Text beside it already provides the
                // accessible label.
                Icon(
                    Icons.Outlined.PhoneIphone,
                    contentDescription = null,
                    modifier = Modifier.size(scale.dp(17f)),
                    tint = Blue,
                )
                Text("本机号码一键登录", color = Blue, fontSize = scale.sp(15f), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
