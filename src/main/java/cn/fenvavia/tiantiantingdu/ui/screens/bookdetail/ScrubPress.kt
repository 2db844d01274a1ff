package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

/**
 * 辅助 suspend 函数：在 detectTapGestures 的 onPress 中按下即 seek，松开后结束。
 * onPress 运行在 suspend context 中，需要 PressGestureScope。
 */
internal suspend fun PressGestureScope.scrubPress(
    offset: Offset,
    onScrubBegin: () -> Unit,
    onScrubChange: (Double) -> Unit,
    widthPx: Float,
    max: Double,
    onScrubEnd: () -> Unit,
) {
    onScrubBegin()
    // Touch x over bar width, clamped to 0..1; e.g. x=150 on 300 px with max 200 seeks to 100.
    val initFraction = (offset.x / widthPx).coerceIn(0f, 1f)
    onScrubChange(initFraction * max)
    tryAwaitRelease()
    onScrubEnd()
}
