/*
 * Maps horizontal drags on a progress bar to positions from 0 to max as x divided by widthPx,
 * clamped to 0..1, times max. For example, x=150 on a 300px bar with max 60 gives 30.0, and a
 * cancelled drag still calls onScrubEnd.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.course

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** 进度条水平拖动定位。 */
internal suspend fun PointerInputScope.courseScrubDragGestures(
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
            onScrubChange((change.position.x / widthPx).coerceIn(0f, 1f) * max)
        },
    )
}
