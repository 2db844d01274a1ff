/*
 * Tears down the follow sheet when the enclosing DisposableEffect leaves composition. It stops
 * playback, invalidates the evaluation and publish sessions, then stops the recorder.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.runtime.DisposableEffectResult
import cn.fenvavia.tiantiantingdu.core.audio.SimpleAudioPlayer
import cn.fenvavia.tiantiantingdu.core.audio.WavRecorder

internal class DailySentenceFollowSheetDisposable(
    private val evaluationSession: EvaluationSession,
    private val publishSession: EvaluationSession,
    private val recorder: WavRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        SimpleAudioPlayer.stop()
        evaluationSession.invalidate()
        publishSession.invalidate()
        recorder.stop()
    }
}
