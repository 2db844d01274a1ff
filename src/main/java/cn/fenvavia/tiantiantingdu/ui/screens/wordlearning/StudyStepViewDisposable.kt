/*
 * Cancels all word playback when the owning disposable effect leaves composition or restarts.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import androidx.compose.runtime.DisposableEffectResult
import cn.fenvavia.tiantiantingdu.core.audio.WordPlaybackCoordinator

class StudyStepViewDisposable : DisposableEffectResult {
    override fun dispose() {
        WordPlaybackCoordinator.cancelAll()
    }
}
