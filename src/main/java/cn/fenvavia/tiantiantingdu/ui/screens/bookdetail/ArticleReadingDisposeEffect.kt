/*
 * Closes an article reading screen when its Compose effect is disposed. It cancels any pending
 * chapter switch and leaves the immersive player. It then sends the unsent watch seconds and the
 * final progress and resume position to the stores, and detaches the casting callbacks. It
 * releases the view model last, because every earlier step reads its playback state.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class ArticleReadingDisposeEffect(
    private val vm: ArticleReadingViewModel,
    private val bookGuid: String,
    private val chapterSwitchJob: MutableState<Job?>,
    private val lastWatchTickAt: MutableState<Long>,
    private val watchAccumulated: MutableState<Int>,
    private val articleGuid: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        chapterSwitchJob.value?.cancel()
        chapterSwitchJob.value = null
        PlayerHub.exitImmersivePlayerPage()
        val now = System.currentTimeMillis()
        // Counts the seconds since the last tick only while playing, clamped to 0..15. For
        // example, 40 s since the tick gives 15, and a clock that ran backwards gives 0.
        val deltaSec = if (vm.isPlaying.value) {
            ((now - lastWatchTickAt.value) / 1000).toInt().coerceIn(0, 15)
        } else {
            0
        }
        val toSend = watchAccumulated.value + deltaSec
        // Clearing the accumulator stops a later flush from sending the same seconds again.
        watchAccumulated.value = 0
        val watchBook = bookGuid
        val watchArticle = articleGuid.value
        val watchTitle = vm.bookDetail.value?.title ?: PlayInfoStore.bookTitle
        val watchChTitle = PlayInfoStore.chapterList.value.find { it.guid == articleGuid.value }?.name ?: ""
        val watchCover = PlayInfoStore.bookCover
        ChapterProgressStore.reportWatchDurationDetached(watchBook, watchArticle, toSend, watchTitle, watchChTitle, watchCover)
        val finalWatchedSec = vm.currentTime.value.toInt()
        val finalDurSec = vm.getEffectiveDurationSec()
        // The progress record uses the same position that saveResumePosition stores below, taken
        // before vm.dispose.
        ChapterProgressStore.upsertProgressDetached(bookGuid, articleGuid.value, finalWatchedSec, finalDurSec)
        PlayInfoStore.saveResumePosition(articleGuid.value, vm.currentTime.value)
        CastingManager.onVideoEnded = null
        CastingManager.onPreload = null
        CastingManager.onCastingStopped = null
        CastingManager.stopCasting(false)
        PlayerHub.player.volume = 1f
        vm.dispose()
    }
}
