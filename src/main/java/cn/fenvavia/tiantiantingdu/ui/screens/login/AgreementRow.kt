/*
 * Draws a centered one-line consent row: a tappable check icon, fixed lead-in text, then two
 * tappable link titles joined by a connector. The row keeps no state of its own. The caller owns
 * the agreed flag and must flip it inside onToggle before the icon changes. Each size passes
 * through LoginScale's dp or sp, so the row follows the same scaling as the rest of the login
 * screen.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Internal so other files in this package can share it; here it tints both the checked icon and
 * the link titles.
 */
internal val Blue = Color(0.01f, 0.43f, 1.0f)
private val AgreementText = Color(0.43f, 0.43f, 0.43f)
private val CheckboxOff = Color(0.65f, 0.65f, 0.65f)

// Agreement checkbox followed by the user agreement and privacy policy links.
@Composable
internal fun AgreementRow(
    scale: LoginScale,
    agreed: Boolean,
    onToggle: () -> Unit,
    onUserAgreement: () -> Unit,
    onPrivacyPolicy: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Larger touch target around the small checkbox icon, without a ripple.
        Box(
            modifier = Modifier
                .size(scale.dp(26f), scale.dp(44f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { onToggle() },
            contentAlignment = Alignment.Center
        ) {
            // Icon shape, content description and tint all switch on agreed together, so screen
            // readers announce the same state that is drawn.
            Icon(
                imageVector = if (agreed) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                contentDescription = if (agreed) "已同意用户协议和隐私政策" else "未同意用户协议和隐私政策",
                modifier = Modifier.size(scale.dp(20f)),
                tint = if (agreed) Blue else CheckboxOff
            )
        }
        Spacer(Modifier.width(scale.dp(7f)))
        // Each text piece is limited to one line, so on a narrow screen a piece is clipped rather
        // than wrapped within the Row.
        Text(
            text = "我已阅读并同意 ",
            color = AgreementText,
            fontSize = scale.sp(11.5f),
            maxLines = 1
        )
        // Each link is its own clickable box, so a tap on one title calls only that title's
        // callback.
        AgreementLink(scale, "《用户协议》", onUserAgreement)
        Text(
            text = " 和 ",
            color = AgreementText,
            fontSize = scale.sp(11.5f),
            maxLines = 1
        )
        AgreementLink(scale, "《隐私政策》", onPrivacyPolicy)
    }
}

@Composable
private fun AgreementLink(scale: LoginScale, text: String, onClick: () -> Unit) {
    // The scaled 44 height matches the checkbox box, giving links the same tall touch area while
    // their width follows the text.
    Box(
        modifier = Modifier
            .height(scale.dp(44f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Blue,
            fontSize = scale.sp(11.5f),
            maxLines = 1
        )
    }
}
