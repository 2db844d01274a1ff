/*
 * Turns horizontal drags on a progress bar into scrub times, switching slider editing on at drag
 * start and off when the drag ends or is cancelled.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectProgressDrag(
    vm: ArticleReadingViewModel,
    widthPx: Float,
    total: Double
) {
    // The fraction is clamped to the bar, so x=150 on a 300 px bar with total 120 gives 60, and
    // any x past the bar gives 120.
    detectHorizontalDragGestures(
        onDragStart = { vm.handleSliderEditing(true) },
        onDragEnd = { vm.handleSliderEditing(false) },
        onDragCancel = { vm.handleSliderEditing(false) },
        onHorizontalDrag = { change, _ ->
            vm.setCurrentTimeDuringScrub((change.position.x / widthPx).coerceIn(0f, 1f) * total)
        }
    )
}
