/*
 * Keeps the app's fixed design values in one singleton: brand and text colors, background layers,
 * corner radii, spacing steps, card shadow values, two-stop gradient lists and icon color pairs.
 * Gradient lists only become paint through brush. The light color scheme in ThemeKt reads primary,
 * accent, danger, background, card and text colors from here, so changing those also recolors
 * Material components.
 */
package cn.fenvavia.tiantiantingdu.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 设计系统：颜色、间距、圆角。 */
object Theme {
    // 品牌蓝
    val primary = Color(0xFF2E7BFF)          // 品牌主色
    val primaryDark = Color(0xFF0A5FCC)
    val primaryLight = Color(0xFF8FBEFF)
    // 强调薄荷绿
    val accent = Color(0xFF11D7B0)
    val accentLight = Color(0xFFC8F5EB)
    val danger = Color(0xFFFF3B30)

    // 中性文本
    val textPrimary = Color(0xFF1A1A1A)      // 主色
    val textSecondary = Color(0xFF666666)    // 辅色
    val textTertiary = Color(0xFF999999)     // 三级灰
    val textPlaceholder = Color(0xFFBBBBBB)  // 提示占位

    // 背景层级
    val background = Color(0xFFF7F8FA)       // 页面背景
    val cardBackground = Color(0xFFFFFFFF)   // 卡片白
    val fieldBackground = Color(0xFFF2F3F5)  // 输入框背景
    val separator = Color(0xFFE5E6EB)        // 分隔线

    // 圆角
    val radiusSmall = 8.dp
    val radiusMedium = 12.dp
    val radiusLarge = 16.dp
    val radiusXL = 20.dp
    /**
     * Far larger than any component, so a rounded shape using it clamps to half the height and
     * draws fully round ends.
     */
    val radiusPill = 9999.dp  // 胶囊

    // 间距（基于 4pt 栅格）
    val spacingXS = 4.dp
    val spacingS = 8.dp
    val spacingM = 12.dp
    val spacingL = 16.dp
    val spacingXL = 24.dp

    // 阴影
    val cardShadowColor = Color(0x0A000000)
    val cardShadowRadius = 8.dp
    val cardShadowY = 2.dp

    // 渐变：卡片色块
    val cardOrange = listOf(Color(0xFFDCEEFF), Color(0xFFB8DDFF))
    val cardYellow = listOf(Color(0xFFE5F1FF), Color(0xFFCCE3FF))
    val cardBlue = listOf(Color(0xFFDCEEFF), Color(0xFFB8DDFF))
    val cardCyan = listOf(Color(0xFFD5F4F4), Color(0xFFB8E8E8))
    // 横幅渐变
    val bannerRedOrange = listOf(Color(0xFF8FBEFF), Color(0xFF2E7BFF))
    // 头部渐变
    val headerWarm = listOf(Color(0xFF6BA8FF), Color(0xFF2E7BFF))

    /**
     * With no start or end given, the gradient runs from the top-left to the bottom-right corner
     * of the drawn area; every list above supplies exactly two stops.
     */
    fun brush(colors: List<Color>): Brush = Brush.linearGradient(colors)

    // 图标色：背景色与前景色
    enum class IconColor(val background: Color, val foreground: Color) {
        Red(Color(0xFFFFE5E5), Color(0xFFFF4757)),
        Orange(Color(0xFFDCEEFF), Color(0xFF2E7BFF)),
        Yellow(Color(0xFFE5F1FF), Color(0xFF5BB0F5)),
        Green(Color(0xFFE5F7E5), Color(0xFF2DD06B)),
        Mint(Color(0xFFD5F4F0), Color(0xFF11D7B0)),
        Blue(Color(0xFFDCECFF), Color(0xFF5B8DEF)),
        Purple(Color(0xFFEAE0FF), Color(0xFF9B6DFF)),
        Pink(Color(0xFFFFE0EC), Color(0xFFFF6B9D)),
        Gray(Color(0xFFEEEEEE), Color(0xFF888888)),
    }
}
