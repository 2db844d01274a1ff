/*
 * Holds shared helpers for the book detail screens: a click with no ripple, a score colour,
 * timestamp parsing and date formatting.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.pow

/** 点击无涟漪 */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier = composed {
    val interactionSource = remember { MutableInteractionSource() }
    this.clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}

@Composable
fun bdScoreColor(score: Double): Color = when {
    // Scores of 80 or more are teal, 60 to below 80 are blue, and anything lower is red.
    score >= 80 -> Color(0xFF26C0C0)
    score >= 60 -> Color(0xFF5BB0F5)
    else -> Color(0xFFFF3B30)
}

/** 解析 "分:秒.小数" 格式的时间戳为秒数，格式不符时返回 0 */
fun bdParseTimestamp(str: String): Double {
    // Only exactly two parts are handled, so an hour form such as "1:02:03" returns 0.
    val parts = str.split(":")
    return when (parts.size) {
        2 -> {
            val minutes = parts[0].toDoubleOrNull() ?: 0.0
            val msParts = parts[1].split(".")
            val secondsInt = msParts[0].toDoubleOrNull() ?: 0.0
            var ms = 0.0
            if (msParts.size > 1) {
                val msStr = msParts[1]
                // Divides the fraction by 10 to the power of its digit count. For example,
                // "1:05.25" gives 60 + 5 + 25/100 = 65.25.
                val denominator = 10.0.pow(msStr.length.toDouble())
                ms = (msStr.toDoubleOrNull() ?: 0.0) / denominator
            }
            minutes * 60 + secondsInt + ms
        }
        else -> 0.0
    }
}

fun bdFormatDate(millis: Long): String {
    // A new formatter each call means no SimpleDateFormat instance is shared between callers. It
    // uses the device's default locale and time zone.
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
}
