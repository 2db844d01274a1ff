/*
 * Shows a pill-shaped banner with the channel validity text that PermissionManager formats for a
 * role code, plus a close mark. Nothing is drawn when the session's app features hide activation
 * codes, after the close mark is tapped, or when the formatted text is empty. Dismissal lives in
 * remembered state, so it holds only while this composable stays in composition.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.core.PermissionManager
import cn.fenvavia.tiantiantingdu.data.SessionManager

@Composable
fun ValidityChip(roleCode: String, isUnlimited: Boolean) {
    // Declared before the early returns, so this remember call runs on every composition.
    var dismissed by remember { mutableStateOf(false) }

    // Hide the chip when the activation-code feature is switched off.
    if (!SessionManager.appFeatures.value.showActivationCode) return
    if (dismissed) return

    val text = PermissionManager.formatChannelValidityText(roleCode, isUnlimited)
    if (text.isEmpty()) return

    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xFFFFF8E1))
            .heightIn(min = 28.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = text,
            color = Color(0xFFFF8F00),
            fontSize = 12.sp,
            modifier = Modifier.weight(1f, fill = false),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = "✕",
            color = Color(0xFFFF8F00).copy(alpha = 0.6f),
            fontSize = 12.sp,
            modifier = Modifier.clickable { dismissed = true },
        )
    }
}
