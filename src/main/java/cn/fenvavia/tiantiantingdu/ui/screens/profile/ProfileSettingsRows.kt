/*
 * Provides the rows and divider used to build a profile settings list, plus the text shown for a
 * profile audit status. FieldRow and ActionRow share the same 16 by 14 dp padding and 14 sp text,
 * and Div's 16 dp start inset matches that padding. The status text is computed from a numeric
 * code and two nullable change flags, with no UI state involved.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * The row is tappable only when onClick is non-null, and the chevron needs both showChevron and a
 * non-null onClick.
 */
@Composable
internal fun FieldRow(
    label: String,
    value: String,
    disabled: Boolean,
    showChevron: Boolean = true,
    onClick: (() -> Unit)?,
) {
    // Clickable is applied before padding, so the whole padded area responds to taps. With a null
    // onClick no click handling or ripple is added.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The fixed 80 dp label width keeps values lined up across stacked rows.
        Text(label, Modifier.width(80.dp), color = Theme.textPrimary, fontSize = 14.sp)
        // The weight makes the value fill the remaining width, cut to one line with an ellipsis.
        // Disabled only changes the color and does not block clicks.
        Text(
            value,
            Modifier.weight(1f),
            color = if (disabled) Theme.textTertiary else Theme.textSecondary,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The chevron only shows for rows that can be tapped
        if (showChevron && onClick != null) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                null,
                tint = Theme.textTertiary,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}

/**
 * Unlike FieldRow, this row is always clickable and always shows the chevron.
 */
@Composable
internal fun ActionRow(label: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = Theme.textPrimary, fontSize = 14.sp)
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            tint = Theme.textTertiary,
            modifier = Modifier.size(16.dp),
        )
    }
}

@Composable
internal fun Div() {
    HorizontalDivider(Modifier.padding(start = 16.dp), color = Theme.separator)
}

// Builds the audit status message: 0 = under review, 2 = rejected, anything else = blocked
internal fun profileSettingsAuditStatusText(status: Int, avatarChanged: Boolean?, nicknameChanged: Boolean?): String {
    // A null flag counts as false because each check is == true. For example, avatarChanged=true
    // with nicknameChanged=null takes the second branch.
    val fieldName = when {
        avatarChanged == true && nicknameChanged == true -> "\u5934\u50CF\u548C\u6635\u79F0"
        avatarChanged == true -> "\u5934\u50CF"
        nicknameChanged == true -> "\u6635\u79F0"
        else -> "\u8D44\u6599"
    }
    return when (status) {
        0 -> "$fieldName\u5728\u5BA1\u6838\u4E2D"
        // For status 2, when only the avatar changed, the message drops the field-name prefix.
        // Every other combination keeps it.
        2 -> if (fieldName == "\u5934\u50CF") "\u5BA1\u6838\u5931\u8D25" else "$fieldName\u5BA1\u6838\u5931\u8D25"
        else -> "$fieldName\u5DF2\u5C4F\u853D"
    }
}
