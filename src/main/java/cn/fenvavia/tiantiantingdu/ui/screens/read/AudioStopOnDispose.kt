/*
 * Stops SimpleAudioPlayer when the disposable effect that returned this result leaves composition
 * or restarts.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.runtime.DisposableEffectResult
import cn.fenvavia.tiantiantingdu.core.audio.SimpleAudioPlayer

public class AudioStopOnDispose : DisposableEffectResult {
    override fun dispose() {
        SimpleAudioPlayer.stop()
    }
}
