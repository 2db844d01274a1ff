/*
 * Returns a Compose DisposableEffectResult whose dispose call stops SimpleAudioPlayer, ending
 * playback when the effect is disposed.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.runtime.DisposableEffectResult
import cn.fenvavia.tiantiantingdu.core.audio.SimpleAudioPlayer

private fun StopAudioOnDispose(): DisposableEffectResult = 
    object : DisposableEffectResult {
        override fun dispose() {
            SimpleAudioPlayer.stop()
        }
    }
