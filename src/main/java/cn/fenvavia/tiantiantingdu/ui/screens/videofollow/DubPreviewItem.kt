/*
 * Adapts the screen's shared state and holders into the dub-preview item of the sentence list. Its
 * toggle hands the shared pauseWatchJob and programmaticPlayUntil holders, along with the player,
 * to toggleDubPreview.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job

// ─── 试听配音项（供 item 使用）─────────────
class DubPreviewItem(
    private val vm: VideoFollowViewModel,
    private val exoPlayer: ExoPlayer?,
    private val state: androidx.compose.runtime.State<VideoFollowState>,
    private val pauseWatchJob: MutableState<Job?>,
    private val programmaticPlayUntil: MutableState<Long>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading state.value inside the composable makes the section recompose when the preview
        // flag, recorded count or sentence count changes.
        PreviewSection(
            isDubPreviewing = state.value.isDubPreviewing,
            dubRecordedCount = state.value.dubRecordedCount,
            sentencesSize = state.value.sentences.size,
            onToggle = { toggleDubPreview(vm, pauseWatchJob, programmaticPlayUntil, exoPlayer) }
        )
    }
}
