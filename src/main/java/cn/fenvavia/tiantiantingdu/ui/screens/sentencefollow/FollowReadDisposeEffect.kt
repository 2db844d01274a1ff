/*
 * Supplies the cleanup that a Compose DisposableEffect runs when the follow-read screen leaves
 * composition: it exits immersive playback, stops recording, then stops audio.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.sentencefollow

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.core.audio.AudioPlayerManager
import cn.fenvavia.tiantiantingdu.core.audio.WavRecorder
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub

/**
 * 跟读页离开时：退出沉浸播放、停止录音、停止播放（由 FollowReadScreen 的 DisposableEffect 调用）。
 */
fun followReadHandleDispose(
    recorder: WavRecorder,
    isRecording: MutableState<Boolean>,
): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            PlayerHub.exitImmersivePlayerPage()
            // isRecording is read when dispose runs, not when the effect was set up, so a
            // recording started later is still stopped.
            if (isRecording.value) recorder.stop()
            AudioPlayerManager.stop()
        }
    }
}
