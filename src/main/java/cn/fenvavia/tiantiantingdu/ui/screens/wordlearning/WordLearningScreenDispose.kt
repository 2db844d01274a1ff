package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import androidx.compose.runtime.DisposableEffectResult

import cn.fenvavia.tiantiantingdu.core.audio.AudioPlayerManager
import cn.fenvavia.tiantiantingdu.core.audio.WordPlaybackCoordinator

// Stops all word playback when the screen leaves the composition.
class WordLearningScreenDispose : DisposableEffectResult {
    /**
     * Cancels pending coordinator playback before stopping the player itself.
     */
    override fun dispose() {
        WordPlaybackCoordinator.cancelAll()
        AudioPlayerManager.stop()
    }
}
