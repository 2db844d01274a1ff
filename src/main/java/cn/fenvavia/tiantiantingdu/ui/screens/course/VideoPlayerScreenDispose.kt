/*
 * When the video player screen is disposed, it leaves the immersive player page through PlayerHub
 * and then reports the player's current position as watch progress. The course, lesson, duration,
 * last-watch and title states are passed along with it.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.course

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub

import kotlinx.coroutines.CoroutineScope

internal class VideoPlayerScreenDispose(
    private val exoPlayer: ExoPlayer,
    private val courseGuid: String,
    private val reportScope: CoroutineScope,
    private val curLessonGuid: MutableState<String?>,
    private val curTotalDuration: MutableState<Int>,
    private val lastWatchSeconds: MutableIntState,
    private val pageTitle: MutableState<String?>,
) : DisposableEffectResult {

    override fun dispose() {
        PlayerHub.exitImmersivePlayerPage()
        // The position is truncated to whole seconds, so 125900 ms is reported as 125.
        reportProgress(
            courseGuid,
            exoPlayer,
            reportScope,
            curLessonGuid,
            curTotalDuration,
            lastWatchSeconds,
            pageTitle,
            (exoPlayer.currentPosition / 1000).toInt(),
        )
    }
}
