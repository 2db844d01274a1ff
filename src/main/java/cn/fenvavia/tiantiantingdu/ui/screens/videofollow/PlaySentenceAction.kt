/*
 * A reusable () -> Unit tap handler for one sentence. It forwards that sentence, with the shared
 * watch job, click lock, programmatic-play deadline and playback state, to playSentenceOnce.
 * Unlike SelectAndPlaySentence, it leaves the view model's current index alone.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class PlaySentenceAction(
    val sentence: VideoFollowSentence,
    val vm: VideoFollowViewModel,
    val exoPlayer: ExoPlayer,
    val scope: CoroutineScope,
    val pauseWatchJob: MutableState<Job?>,
    val userClickLockUntil: MutableState<Long>,
    val programmaticPlayUntil: MutableState<Long>,
    val playbackState: State<VideoFollowState>,
) : () -> Unit {
    override operator fun invoke() {
        // 点句 → 播放该句原音 (不改变选中)
        playSentenceOnce(vm, exoPlayer, scope, pauseWatchJob, userClickLockUntil, programmaticPlayUntil, playbackState, sentence)
    }
}
