/*
 * Handles one press on the progress bar: editing starts and time jumps to the clamped press
 * fraction.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

suspend fun PressGestureScope.handleProgressPress(
    vm: ArticleReadingViewModel,
    widthPx: Float,
    total: Double,
    offset: Offset
) {
    vm.handleSliderEditing(true)
    vm.setCurrentTimeDuringScrub((offset.x / widthPx).coerceIn(0f, 1f) * total)
    // This suspends until the pointer lifts or is cancelled, and editing stays on until then.
    tryAwaitRelease()
    vm.handleSliderEditing(false)
}
