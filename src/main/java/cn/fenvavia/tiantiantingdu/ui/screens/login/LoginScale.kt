package cn.fenvavia.tiantiantingdu.ui.screens.login

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

// Scales dp and sp values by the factor [s].
internal class LoginScale(
    val s: Float,
    private val density: Density,
) {
    fun dp(v: Float): Dp = (v * s).dp
    /**
     * Going through dp makes text ignore font scale, so s=1.5 and v=12 render as 18dp.
     */
    fun sp(v: Float): TextUnit = with(density) { (v * s).dp.toSp() }
}
