/*
 * Supplies the app-wide Material 3 theme by mapping Theme's values onto a single light color
 * scheme that TianTianTingDuTheme always passes to MaterialTheme.
 */
@file:JvmName("ThemeKt")

package cn.fenvavia.tiantiantingdu.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep lightColorScheme's default values.
 */
private val LightColors = lightColorScheme(
    primary = Theme.primary,
    onPrimary = Color.White,
    secondary = Theme.accent,
    background = Theme.background,
    onBackground = Theme.textPrimary,
    surface = Theme.cardBackground,
    onSurface = Theme.textPrimary,
    error = Theme.danger,
)

@Composable
fun TianTianTingDuTheme(content: @Composable () -> Unit) {

    // 结果未使用，始终采用浅色配色
    isSystemInDarkTheme()
    MaterialTheme(colorScheme = LightColors, content = content)
}
