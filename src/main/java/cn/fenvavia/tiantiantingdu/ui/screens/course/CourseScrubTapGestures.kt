/*
 * Seeks on press. onScrubBegin runs first, then the pressed x becomes a position (x/widthPx
 * clamped to 0..1, times max), and onScrubEnd runs once the pointer is released or the press is
 * cancelled.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.course

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** 进度条按下即定位，松开后结束拖动。 */
internal suspend fun PointerInputScope.courseScrubTapGestures(
    onScrubBegin: () -> Unit,
    onScrubChange: (Double) -> Unit,
    widthPx: Float,
    max: Double,
    onScrubEnd: () -> Unit,
) {
    detectTapGestures(
        onPress = { offset: Offset ->
            onScrubBegin()
            onScrubChange((offset.x / widthPx).coerceIn(0f, 1f) * max)
            tryAwaitRelease()
            onScrubEnd()
        },
    )
}
