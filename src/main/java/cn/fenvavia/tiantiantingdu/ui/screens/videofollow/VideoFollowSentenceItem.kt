/*
 * Renders one sentence row of the follow-along list and routes its taps to playback, word lookup,
 * recording and recording deletion. The mutable holders are shared with the rest of the screen, so
 * the row's handlers read and write the same pause-watch job, click locks and popup flags. Tapping
 * record either ends the current take or pauses playback and starts a new one after a permission
 * check.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.ExoPlayer
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.WordLookupState
import kotlinx.coroutines.Job

// ─── 句子行项（供 itemsIndexed 使用）───
class VideoFollowSentenceItem(
    private val items: List<VideoFollowSentence>,
    private val vm: VideoFollowViewModel,
    private val exoPlayer: ExoPlayer?,
    private val stateHolder: androidx.compose.runtime.State<VideoFollowState>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val wordState: WordLookupState,
    private val context: android.content.Context,
    private val permLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val pauseWatchJob: MutableState<Job?>,
    private val userClickLockUntil: MutableState<Long>,
    private val programmaticPlayUntil: MutableState<Long>,
    private val showLearningPopup: MutableState<Boolean>,
    private val showWordPopup: MutableState<Boolean>,
    private val learningPopupGuid: MutableState<String?>,
    private val pendingDeleteIndex: MutableState<Int?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The list is captured at construction, so an index beyond it throws here.
        val sentence = items[index]
        // This snapshot only feeds SentenceRow; the record and delete lambdas re-read
        // stateHolder.value so that they act on the state at tap time.
        val state = stateHolder.value
        SentenceRow(
            sentence = sentence,
            index = index,
            state = state,
            onSegmentClick = sentenceTapAction(vm, index, sentence, exoPlayer, scope, pauseWatchJob, userClickLockUntil, programmaticPlayUntil, stateHolder),
            onWordClick = wordTapAction(index, sentence, vm, exoPlayer, scope, wordState, pauseWatchJob, userClickLockUntil, showLearningPopup, showWordPopup, learningPopupGuid),
            onPlayClick = playSentenceAction(sentence, vm, exoPlayer, scope, pauseWatchJob, userClickLockUntil, programmaticPlayUntil, stateHolder),
            onRecordClick = {
                if (stateHolder.value.isRecording) {
                    // A take is already running, so this tap passes the index and sentence to
                    // stopAndEvaluateCurrent instead of starting another.
                    stopAndEvaluateCurrent(vm, wordState, exoPlayer, stateHolder, showWordPopup, showLearningPopup, index, sentence)
                } else {
                    // The pause watcher, the player and its volume are all stopped first so that
                    // original audio is not heard while recording.
                    pauseWatchJob.value?.cancel()
                    exoPlayer?.pause()
                    vm.setPlayingOriginal(false)
                    exoPlayer?.volume = 0f
                    // Recording starts only if RECORD_AUDIO is already granted; otherwise this tap
                    // only launches the permission request.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        vm.startRecording(index)
                    } else {
                        permLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
            },
            onPlayMyRecording = { vm.playMyRecording(index) },
            onDeleteRecording = {
                if (stateHolder.value.recordingMap[index] == null) {
                    // Without an entry in recordingMap for this index there is nothing to delete,
                    // so only a toast is shown.
                    ToastManager.show("当前句暂无录音")
                } else {
                    // Only the index is stored here; nothing is deleted by this handler.
                    pendingDeleteIndex.value = index
                }
            }
        )
    }
}
