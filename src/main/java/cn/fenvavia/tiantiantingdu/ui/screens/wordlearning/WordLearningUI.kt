/*
 * Small Compose helpers for the word-learning screen: a hex-to-Color parser with a fallback, two
 * speaker icons that share one pulse helper, a dashed divider drawn on a Canvas, and a wrapping
 * row layout. Both icons get their scale from pulseScale and also drop to 0.55 alpha while
 * pulsing. FlexFlow measures every child once, splits the children into rows by the available
 * width, and then places each row either centered or left-aligned, with each child vertically
 * centered in its row.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 把 #RGB / #RRGGBB / #AARRGGBB 转成 Color；失败返回 fallback */
internal fun colorFromHex(hex: String?, fallback: Color = Color(0xFF1A1A1A)): Color {
    if (hex.isNullOrBlank()) return fallback
    // Drops the leading '#' and any character that is not a letter or digit. Letters that are not
    // hex digits survive this filter, make toLong throw, and runCatching then returns the
    // fallback.
    val clean = hex.trim().removePrefix("#").filter { it.isLetterOrDigit() }
    return runCatching {
        when (clean.length) {
            3 -> {
                val r = clean[0]; val g = clean[1]; val b = clean[2]
                // The short form doubles each digit and adds opaque alpha, so "#1a3" becomes
                // "FF11aa33", which is 0xFF11AA33.
                Color("FF${r}${r}${g}${g}${b}${b}".toLong(16))
            }
            // Six digits get an opaque FF alpha prefix.
            6 -> Color("FF$clean".toLong(16))
            // Eight digits are read as they are, with alpha first.
            8 -> Color(clean.toLong(16))
            else -> fallback
        }
    }.getOrDefault(fallback)
}

/** 蓝色小喇叭。pulsing=true 时带 scale+alpha 呼吸动画。 */
@Composable
internal fun BlueVoiceIcon(pulsing: Boolean, size: Dp = 12.dp) {
    val scale = pulseScale(pulsing)
    Icon(
        Icons.AutoMirrored.Filled.VolumeUp,
        null,
        Modifier.size(size).scale(scale).alpha(if (pulsing) 0.55f else 1f),
        tint = Color(0xFF4A72FF),
    )
}

/** 可指定颜色的小喇叭。pulsing=true 时带 scale+alpha 呼吸动画。 */
@Composable
internal fun SpeakerIcon(pulsing: Boolean, size: Dp = 14.dp, tint: Color = Color(0xFF1592FF)) {
    val scale = pulseScale(pulsing)
    Icon(
        Icons.AutoMirrored.Filled.VolumeUp,
        null,
        Modifier.size(size).scale(scale).alpha(if (pulsing) 0.55f else 1f),
        tint = tint,
    )
}

@Composable
private fun pulseScale(pulsing: Boolean): Float {
    // When not pulsing, no transition is created and the scale stays at 1.
    if (!pulsing) return 1f
    val t = androidx.compose.animation.core.rememberInfiniteTransition(label = "pulse")
    // Goes from 1 to 1.18 in 450 ms and then reverses, so one full breath takes 900 ms.
    val v by t.animateFloat(
        1f, 1.18f,
        infiniteRepeatable(androidx.compose.animation.core.tween(450), RepeatMode.Reverse),
        label = "scale",
    )
    return v
}

/** 水平虚线。 */
@Composable
internal fun DashedHorizontalLine(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Draws along the vertical middle with a 1px stroke, using 3px dashes and 3px gaps.
        drawLine(
            color, Offset(0f, size.height / 2), Offset(size.width, size.height / 2),
            strokeWidth = 1f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f),
        )
    }
}

/**
 * 自动换行的水平排布，用 Layout 自实现。
 */
@Composable
internal fun FlexFlow(
    spacing: Dp = 6.dp,
    runSpacing: Dp = 6.dp,
    alignCenter: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val spacingPx = spacing
    val runSpacingPx = runSpacing
    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = androidx.compose.runtime.remember(spacingPx, runSpacingPx, alignCenter) {
            androidx.compose.ui.layout.MeasurePolicy { measurables, constraints ->
                val maxW = constraints.maxWidth.takeIf { it != Int.MAX_VALUE } ?: 1080
                val gapPx = spacingPx.roundToPx()
                val gapRowPx = runSpacingPx.roundToPx()
                // A zero minimum size keeps the parent's minimums from stretching each child.
                val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
                val placeables = measurables.map { it.measure(looseConstraints) }
                // 分行
                val rows = mutableListOf<MutableList<androidx.compose.ui.layout.Placeable>>()
                var row = mutableListOf<androidx.compose.ui.layout.Placeable>()
                var rowW = 0
                for (p in placeables) {
                    // The first item in a row adds no leading gap.
                    val w = if (row.isEmpty()) p.width else rowW + gapPx + p.width
                    // The row breaks only if it already holds an item, so an item wider than maxW
                    // still gets a row to itself. With maxW 100, a gap of 6 and widths 50 and 50,
                    // the total reaches 106, so the second item starts a new row.
                    if (w > maxW && row.isNotEmpty()) {
                        rows.add(row); row = mutableListOf(p); rowW = p.width
                    } else {
                        row.add(p); rowW = w
                    }
                }
                if (row.isNotEmpty()) rows.add(row)
                val rowHeights = rows.map { r -> r.maxOfOrNull { it.height } ?: 0 }
                var totalH = 0
                rowHeights.forEachIndexed { i, h ->
                    totalH += h
                    // The row gap is added only between rows, never after the last one.
                    if (i < rows.size - 1) totalH += gapRowPx
                }
                // The layout always takes the full maxW, whatever width the content has.
                layout(maxW, maxOf(totalH, constraints.minHeight)) {
                    var y = 0
                    rows.forEachIndexed { idx, r ->
                        val rw = r.sumOf { it.width } + (r.size - 1).coerceAtLeast(0) * gapPx
                        // With maxW 100 and a row 50 wide, x starts at 25. An oversized row gives
                        // a negative start.
                        var x = if (alignCenter) (maxW - rw) / 2 else 0
                        val rh = rowHeights[idx]
                        r.forEach { p ->
                            // 每个元素在行内垂直居中
                            p.placeRelative(x, y + (rh - p.height) / 2)
                            x += p.width + gapPx
                        }
                        y += rh + gapRowPx
                    }
                }
            }
        },
    )
}
