/*
 * Maps a horizontal drag's pointer x onto a value from 0 to max, calling begin once, change on
 * every move, and end on both finish and cancel.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 水平拖拽时按位置连续 seek。
 */
internal suspend fun PointerInputScope.scrubDrag(
    onScrubBegin: () -> Unit,
    onScrubEnd: () -> Unit,
    onScrubChange: (Double) -> Unit,
    widthPx: Float,
    max: Double,
) {
    detectHorizontalDragGestures(
        onDragStart = { onScrubBegin() },
        onDragEnd = { onScrubEnd() },
        onDragCancel = { onScrubEnd() },
        onHorizontalDrag = { change, _ ->
            val fraction = (change.position.x / widthPx).coerceIn(0f, 1f)
            onScrubChange(fraction * max)
        },
    )
}
