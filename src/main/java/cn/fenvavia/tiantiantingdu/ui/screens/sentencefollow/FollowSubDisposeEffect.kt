/*
 * Supplies the DisposableEffect cleanup for this screen, which only stops AudioPlayerManager
 * playback when the screen leaves composition.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.sentencefollow

import androidx.compose.runtime.DisposableEffectResult

import cn.fenvavia.tiantiantingdu.core.audio.AudioPlayerManager

/**
 * 跟读页离开时停止播放。
 */
fun followSubHandleDispose(): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            AudioPlayerManager.stop()
        }
    }
}
