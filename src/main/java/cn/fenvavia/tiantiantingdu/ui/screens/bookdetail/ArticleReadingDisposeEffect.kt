package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class ArticleReadingDisposeEffect(
    private val vm: ArticleReadingViewModel,
    private val bookGuid: String,
    private val chapterSwitchJobDelegate: MutableState<Job?>,
    private val lastWatchTickAtDelegate: MutableState<Long>,
    private val watchAccumulatedDelegate: MutableState<Int>,
    private val articleGuidDelegate: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // Cancel any pending chapter switch first so it cannot run after the page is torn down.
        chapterSwitchJobDelegate.value?.cancel()
        chapterSwitchJobDelegate.value = null
        PlayerHub.exitImmersivePlayerPage()
        val now = System.currentTimeMillis()
        // Only the time since the last tick counts, and only while playing, capped at 15 seconds
        // so a stale tick timestamp cannot inflate the report.
        val deltaSec = if (vm.isPlaying.value) {
            ((now - lastWatchTickAtDelegate.value) / 1000).toInt().coerceIn(0, 15)
        } else {
            0
        }
        val toSend = watchAccumulatedDelegate.value + deltaSec
        // Reset before reporting so these seconds are sent only once.
        watchAccumulatedDelegate.value = 0
        val watchBook = bookGuid
        val watchArticle = articleGuidDelegate.value
        val watchTitle = vm.bookDetail.value?.title ?: PlayInfoStore.bookTitle
        val watchChTitle = PlayInfoStore.chapterList.value.find { it.guid == articleGuidDelegate.value }?.name ?: ""
        val watchCover = PlayInfoStore.bookCover
        ChapterProgressStore.reportWatchDurationDetached(watchBook, watchArticle, toSend, watchTitle, watchChTitle, watchCover)
        val finalWatchedSec = vm.currentTime.value.toInt()
        val finalDurSec = vm.getEffectiveDurationSec()
        // Progress is recorded under the chapter current at dispose time.
        ChapterProgressStore.upsertProgressDetached(bookGuid, articleGuidDelegate.value, finalWatchedSec, finalDurSec)
        PlayInfoStore.saveResumePosition(articleGuidDelegate.value, vm.currentTime.value)
        CastingManager.onVideoEnded = null
        CastingManager.onPreload = null
        CastingManager.onCastingStopped = null
        CastingManager.stopCasting(false)
        PlayerHub.player.volume = 1f
        vm.dispose()
    }
}
