/*
 * Sets up tap detection for one word in a sentence row: a double tap sends the word to the lookup
 * callback, and a single tap runs the jump callback. The first single tap also shows a hint toast
 * once.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.DoubleTapGuide

/** 句子行中单词的手势：单击跳转，双击查询释义；首次单击时提示一次双击用法。 */
suspend fun PointerInputScope.detectSentenceTapGestures(
    word: String,
    currentOnWordDoubleTap: State<(String) -> Unit>,
    currentOnJump: State<() -> Unit>,
) {
    // Callbacks are read through State at tap time, so the newest lambdas run without restarting
    // detection; because onDoubleTap is set, onTap fires only after the double-tap window passes.
    detectTapGestures(
        onDoubleTap = { _ -> currentOnWordDoubleTap.value(word) },
        onTap = {
            currentOnJump.value()
            if (!DoubleTapGuide.hasShown()) {
                ToastManager.show("双击单词查询释义")
                DoubleTapGuide.markShown()
            }
        },
    )
}
