/*
 * Builds the login screen's strip of three equal-width feature tiles, each a tinted circular icon
 * badge above a title and a subtitle. LoginFeatureRow picks the icon, color and texts for each
 * tile and passes its LoginScale to FeatureItem. Every size and font size goes through that
 * scale's dp and sp calls. Each icon is then recolored with a diagonal gradient of its own color.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

/**
 * Grey shared by every subtitle; equal channels give it no hue, so it reads the same under all
 * three icon colors.
 */
private val Muted = Color(0.64f, 0.64f, 0.64f)

@Composable
internal fun LoginFeatureRow(
    scale: LoginScale,
    modifier: Modifier = Modifier
) {
    // Top alignment keeps the badges level even if one title or subtitle wraps onto more lines
    // than the others.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        // Each tile carries weight 1f, so the three split the row width into equal thirds
        // regardless of text length.
        FeatureItem(
            scale = scale,
            icon = Icons.AutoMirrored.Filled.MenuBook,
            iconColor = Color(0.2f, 0.6f, 1.0f),
            title = "海量资源",
            subtitle = "丰富听读内容",
            modifier = Modifier.weight(1f)
        )
        FeatureItem(
            scale = scale,
            icon = Icons.Filled.Headphones,
            iconColor = Color(1.0f, 0.37f, 0.61f),
            title = "随时随地",
            subtitle = "碎片时间学习",
            modifier = Modifier.weight(1f)
        )
        FeatureItem(
            scale = scale,
            icon = Icons.Filled.BarChart,
            iconColor = Color(0.59f, 0.44f, 1.0f),
            title = "科学高效",
            subtitle = "提升英语能力",
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun FeatureItem(
    scale: LoginScale,
    icon: ImageVector,
    iconColor: Color,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The badge uses the icon's own color at 10% alpha as a pale backdrop, and its 47 scaled
        // size leaves a margin around the 26 scaled icon.
        Box(
            modifier = Modifier
                .size(scale.dp(47f))
                .clip(CircleShape)
                .background(iconColor.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center
        ) {
            // Offscreen layer so the SrcIn gradient only paints over the icon's own pixels.
            val c = iconColor
            // The tint sets the glyph's base color, but the gradient drawn afterwards replaces its
            // color and keeps only its shape and alpha.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = c,
                modifier = Modifier
                    .size(scale.dp(26f))
                    .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                    .drawWithCache {
                        // The gradient runs from the top-left corner at 62% alpha to the
                        // bottom-right corner at full color. Because it is built inside
                        // drawWithCache, it is rebuilt only when the icon size changes.
                        val grad = Brush.linearGradient(
                            colors = listOf(c.copy(alpha = 0.62f), c),
                            start = Offset.Zero,
                            end = Offset(size.width, size.height)
                        )
                        onDrawWithContent {
                            // The icon must be drawn first because SrcIn keeps gradient pixels
                            // only where earlier content exists. Reversing the two calls would
                            // leave nothing visible.
                            drawContent()
                            drawRect(brush = grad, blendMode = BlendMode.SrcIn)
                        }
                    }
            )
        }
        Spacer(modifier = Modifier.height(scale.dp(11f)))
        Text(
            text = title,
            color = Color(0.18f, 0.18f, 0.18f),
            fontSize = scale.sp(14f),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        // The gap between title and subtitle is smaller than the 11 used under the badge, which
        // keeps the two texts grouped.
        Spacer(modifier = Modifier.height(scale.dp(8f)))
        Text(
            text = subtitle,
            color = Muted,
            fontSize = scale.sp(12f),
            textAlign = TextAlign.Center
        )
    }
}
