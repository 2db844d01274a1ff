/*
 * A reusable () -> Unit tap handler that first makes the given index current in the view model. It
 * then forwards the sentence and the same shared watch job, click lock, programmatic-play deadline
 * and playback state to playSentenceOnce.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class SelectAndPlaySentence(
    val vm: VideoFollowViewModel,
    val index: Int,
    val sentence: VideoFollowSentence,
    val exoPlayer: ExoPlayer,
    val scope: CoroutineScope,
    val pauseWatchJob: MutableState<Job?>,
    val userClickLockUntil: MutableState<Long>,
    val programmaticPlayUntil: MutableState<Long>,
    val playbackState: State<VideoFollowState>,
) : () -> Unit {
    override operator fun invoke() {
        // 点任一句 → 选中 + 播放该句音频
        vm.setCurrentIndex(index)
        // Selection is set before this call, so anything it reads from the view model already sees
        // the new index.
        playSentenceOnce(vm, exoPlayer, scope, pauseWatchJob, userClickLockUntil, programmaticPlayUntil, playbackState, sentence)
    }
}
