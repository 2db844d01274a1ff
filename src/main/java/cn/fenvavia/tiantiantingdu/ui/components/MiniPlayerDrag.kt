/*
 * Tracks vertical drags of the mini player in two shared float states: a live, unclamped
 * translation and a committed offset kept within the given pixel bounds.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectMiniPlayerDrag(
    dragMinPx: Float,
    dragMaxPx: Float,
    dragOffsetY: MutableFloatState,
    dragTranslationY: MutableFloatState,
) {
    // When the drag ends or is cancelled, the pending translation is folded into the clamped offset.
    detectDragGestures(
        onDragEnd = {
            dragOffsetY.floatValue = (dragOffsetY.floatValue + dragTranslationY.floatValue).coerceIn(dragMinPx, dragMaxPx)
            dragTranslationY.floatValue = 0f
        },
        onDragCancel = {
            dragOffsetY.floatValue = (dragOffsetY.floatValue + dragTranslationY.floatValue).coerceIn(dragMinPx, dragMaxPx)
            dragTranslationY.floatValue = 0f
        },
    ) { change, dragAmount ->
        change.consume()
        // Only the y component adds up here, with no clamping until the drag ends; for example,
        // offset 100, translation -150 and bounds 0..300 commit an offset of 0.
        dragTranslationY.floatValue += dragAmount.y
    }
}
