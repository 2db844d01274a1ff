/*
 * Ties a course's ExoPlayer session to a Compose DisposableEffect, so that leaving the screen
 * sends one last progress report through reportProgress with the shared lesson, duration and title
 * state, and then detaches the player listener.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.course

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

class PlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener,
    private val courseGuid: String,
    private val reportScope: CoroutineScope,
    private val curLessonGuid: MutableState<String?>,
    private val curTotalDuration: MutableState<Double>,
    private val lastWatchSeconds: MutableIntState,
    private val pageTitle: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        // 页面即将销毁，强制上报最后一次进度
        val finalWatchSeconds = (exoPlayer.currentPosition / 1000).toInt()
        // The position is truncated to whole seconds by integer division, so 4,999 ms is reported
        // as 4.
        reportProgress(
            courseGuid,
            exoPlayer,
            reportScope,
            curLessonGuid,
            curTotalDuration,
            lastWatchSeconds,
            pageTitle,
            finalWatchSeconds
        )
        // Removing the listener after the final report stops player callbacks from reaching state
        // of a disposed screen.
        exoPlayer.removeListener(listener)
    }
}
