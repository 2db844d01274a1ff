/*
 * Keeps a view prompt on while a key is pressed.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

private suspend fun PressGestureScope.handleShuffledKeyPress(onViewPromptChange: (Boolean) -> Unit, offset: Offset) {
    onViewPromptChange(true)
    // Returns on release or cancel alike, then hides it.
    tryAwaitRelease()
    onViewPromptChange(false)
}
