package cn.fenvavia.tiantiantingdu.ui.components

import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation
import kotlin.math.roundToInt

/**
 * Coil 模糊变换：先按 [sampling] 缩小，再按 [radius]（缩小后的像素）做横竖两遍盒式模糊。
 * 用在书籍详情页的封面背景上，Android 12 以下 Modifier.blur 不生效时也有模糊效果。
 */
class BlurTransformation(
    private val radius: Float = 25f,
    private val sampling: Float = 1f,
) : Transformation {

    override val cacheKey: String = "${BlurTransformation::class.java.name}-$radius-$sampling"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        val width = (input.width / sampling).roundToInt().coerceAtLeast(1)
        val height = (input.height / sampling).roundToInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(input, width, height, true)
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        val r = radius.roundToInt().coerceAtLeast(1)
        // Horizontal pass into tmp, then vertical pass back into pixels.
        val tmp = IntArray(pixels.size)
        boxBlur(pixels, tmp, width, height, r, horizontal = true)
        boxBlur(tmp, pixels, width, height, r, horizontal = false)
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        output.setPixels(pixels, 0, width, 0, 0, width, height)
        return output
    }

    private fun boxBlur(src: IntArray, dst: IntArray, width: Int, height: Int, r: Int, horizontal: Boolean) {
        val lines = if (horizontal) height else width
        val length = if (horizontal) width else height
        for (line in 0 until lines) {
            for (i in 0 until length) {
                var a = 0; var red = 0; var g = 0; var b = 0; var n = 0
                // The window is clamped at the edges, so border pixels average fewer neighbours.
                for (k in maxOf(0, i - r)..minOf(length - 1, i + r)) {
                    val p = if (horizontal) src[line * width + k] else src[k * width + line]
                    a += p ushr 24; red += (p shr 16) and 0xff; g += (p shr 8) and 0xff; b += p and 0xff; n++
                }
                val out = ((a / n) shl 24) or ((red / n) shl 16) or ((g / n) shl 8) or (b / n)
                if (horizontal) dst[line * width + i] = out else dst[i * width + line] = out
            }
        }
    }
}
