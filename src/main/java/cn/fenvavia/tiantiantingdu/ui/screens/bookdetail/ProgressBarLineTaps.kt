/*
 * Installs tap detection on the progress bar and sends every press to handleProgressPress, so
 * pressing alone scrubs without dragging.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectProgressTaps(
    vm: ArticleReadingViewModel,
    widthPx: Float,
    total: Double
) {
    detectTapGestures(onPress = { offset ->
        handleProgressPress(
            vm, widthPx, total, offset
        )
    })
}
