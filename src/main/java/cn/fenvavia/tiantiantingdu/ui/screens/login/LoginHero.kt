/*
 * Draws the login screen's top area. LoginHero lays out a box heroHeight dp tall with a faint
 * glow, a tilted headphones image, two note glyphs and a title column. Every position is a design
 * coordinate multiplied by the scale factor s. drawLoginBackground paints the blue gradient and
 * three translucent waves behind it. heroHeight is given to LoginHero in dp, but
 * drawLoginBackground expects heroPx in pixels, so callers convert before calling it.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.R
import kotlin.math.min

/**
 * Final stop of the background gradient, so the blue hero fades into this page tone.
 */
private val Page = Color(0.978f, 0.983f, 0.995f)

@Composable
internal fun LoginHero(scale: LoginScale, heroHeight: Float) {
    val s = scale.s
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(heroHeight.dp)
            .drawBehind {
                // The glow's radius is half of the smaller of glowSize and the box height. With
                // s=1, density 2 and a 400px box, glowSize is 520, the radius is 200 and the
                // center is (690, 296).
                val glowSize = 260f * s * density
                drawCircle(
                    color = Color.White.copy(alpha = 0.035f),
                    radius = min(glowSize, size.height) / 2f,
                    center = Offset(215f * s * density + glowSize / 2f, 48f * s * density + size.height / 2f)
                )
            }
    ) {
        // The offset centers the image at x=315s dp and 59% of the hero height. With s=1 and
        // heroHeight 300, it sits at (234, 96) dp.
        val headphoneSize = 162f * s
        Image(
            painter = painterResource(R.drawable.login_headphones),
            contentDescription = null,
            modifier = Modifier
                .offset(x = (315f * s - headphoneSize / 2f).dp, y = (heroHeight * 0.59f - headphoneSize / 2f).dp)
                .size(headphoneSize.dp)
                .rotate(8f),
            contentScale = ContentScale.Fit
        )
        // Arguments are glyph size, alpha, rotation in degrees, then x and y in dp from the box's
        // top-left corner.
        HeroNote(25f * s, 0.25f, -14f, 235f * s, heroHeight * 0.45f)
        HeroNote(14f * s, 0.13f, 15f, 220f * s, heroHeight * 0.75f)
        // The text block's left edge sits at 27s dp, and its top is 45% of the hero height down,
        // the same height as the larger note.
        Column(
            modifier = Modifier.offset(27f.dp * s, (heroHeight * 0.45f).dp),
            verticalArrangement = Arrangement.spacedBy(scale.dp(8f)),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "天天听读",
                color = Color.White,
                maxLines = 1,
                style = TextStyle(
                    fontSize = scale.sp(39f),
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = scale.sp(1.2f),
                    shadow = Shadow(
                        color = Color.Blue.copy(alpha = 0.10f),
                        offset = Offset(0f, with(LocalDensity.current) { 2.dp.toPx() }),
                        blurRadius = with(LocalDensity.current) { 2.dp.toPx() }
                    )
                )
            )
            Text("天天听读 每天进步一点点", color = Color.White.copy(alpha = 0.68f), fontSize = scale.sp(16.5f), maxLines = 1)
            // A 22x5 dp bar under the subtitle. RoundedCornerShape(50) is 50 percent, which gives
            // it fully rounded ends.
            Box(
                Modifier
                    .padding(top = scale.dp(5f))
                    .width(scale.dp(22f))
                    .height(scale.dp(5f))
                    .clip(RoundedCornerShape(50))
                    .background(Color.White)
            )
        }
    }
}

@Composable
private fun HeroNote(size: Float, alpha: Float, rotation: Float, x: Float, y: Float) {
    // The note is positioned with start and top padding rather than an offset. The rotation is
    // applied after that padding.
    Text("♪", color = Color.White.copy(alpha = alpha), fontSize = size.sp, modifier = Modifier.padding(start = x.dp, top = y.dp).rotate(rotation), fontWeight = FontWeight.Black)
}

/**
 * Builds a closed band. The top edge is a cubic curve from the left edge at top+h*crest to the
 * right edge at top+0.25h, dipping then rising. The shape is filled down to the flat base at
 * top+h, so crest only moves the left end.
 */
private fun wavePath(width: Float, top: Float, h: Float, crest: Float): Path = Path().apply {
    moveTo(0f, top + h * crest)
    cubicTo(width * 0.34f, top + h * 1.15f, width * 0.68f, top - h * 0.45f, width, top + h * 0.25f)
    lineTo(width, top + h)
    lineTo(0f, top + h)
    close()
}

internal fun DrawScope.drawLoginBackground(s: Float, heroPx: Float) {
    val w = size.width
    val h = size.height
    // The gradient runs 55s dp past heroPx, so the fade to Page finishes below the hero.
    val heroHeight = heroPx + 55f * density * s
    drawRect(
        Brush.verticalGradient(
            0f to Color(0.16f, 0.55f, 1.00f),
            0.55f to Color(0.22f, 0.56f, 1.00f),
            0.77f to Color(0.40f, 0.67f, 1.00f),
            1.00f to Page,
            endY = heroHeight
        ),
        size = Size(w, heroHeight)
    )
    // The upper wave starts 74s dp above the hero's bottom edge. The layer bounds reach one whiteH
    // above and below it.
    val whiteTop = heroPx - 74f * density * s
    val whiteH = 110f * density * s
    // The upper wave is drawn in its own layer so the DstIn mask fades it out toward the bottom.
    drawContext.canvas.saveLayer(Rect(0f, whiteTop - whiteH, w, whiteTop + whiteH), Paint())
    drawPath(wavePath(w, whiteTop, whiteH, 0.66f), Brush.horizontalGradient(listOf(Color.White.copy(alpha = 0.83f), Color.White.copy(alpha = 0.12f)), 0f, w))
    // DstIn keeps wave pixels only where this mask is opaque. They stay fully visible down to 60%
    // of whiteH and fade to nothing at whiteTop+whiteH, the wave's base.
    drawRect(
        Brush.verticalGradient(0f to Color.Black, 0.60f to Color.Black, 1.00f to Color.Transparent, startY = whiteTop, endY = whiteTop + whiteH),
        topLeft = Offset(0f, whiteTop - whiteH),
        size = Size(w, whiteH * 2f),
        blendMode = BlendMode.DstIn
    )
    // Composites the masked layer back. It must pair with the saveLayer above.
    drawContext.canvas.restore()
    // The lower waves are anchored to the canvas bottom, not to the hero.
    val bottomTop = h - 185f * density * s
    val bottomH = 145f * density * s
    drawPath(wavePath(w, bottomTop, bottomH, 0.15f), Brush.verticalGradient(listOf(Color(0.80f, 0.89f, 1.00f), Color.White.copy(alpha = 0f)), startY = bottomTop, endY = bottomTop + bottomH))
    val bottom2H = 125f * density * s
    // Shares bottomTop, but its shorter height puts its base 60s dp above the bottom edge. Its
    // fade spans that same height.
    drawPath(wavePath(w, h - 185f * density * s, bottom2H, 0.68f), Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.40f), Color.White.copy(alpha = 0f)), startY = bottomTop, endY = bottomTop + bottom2H))
}
