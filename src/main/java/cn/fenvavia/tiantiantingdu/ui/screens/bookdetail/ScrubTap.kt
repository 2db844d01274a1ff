/*
 * Seeks on press rather than only on tap: each press is handed to scrubPress, which reports the
 * position at once and ends the scrub on release or cancellation.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 使用 detectTapGestures 的 onPress 处理按下与点击时的 seek。
 */
internal suspend fun PointerInputScope.scrubTap(
    onScrubBegin: () -> Unit,
    onScrubChange: (Double) -> Unit,
    widthPx: Float,
    max: Double,
    onScrubEnd: () -> Unit,
) {
    detectTapGestures(
        onPress = { offset ->
            scrubPress(offset, onScrubBegin, onScrubChange, widthPx, max, onScrubEnd)
        },
    )
}
