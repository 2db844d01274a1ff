/*
 * Double-tap handler bound to one sentence row. Given the tapped word, it hands lookupWord the
 * row's index and sentence together with the player, the scope, the shared watch job and click
 * lock, the word lookup state, and the learning-popup and word-popup flags.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.WordLookupState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class WordLookupAction(
    val index: Int,
    val sentence: VideoFollowSentence,
    val vm: VideoFollowViewModel,
    val exoPlayer: ExoPlayer,
    val scope: CoroutineScope,
    val wordState: WordLookupState,
    val pauseWatchJob: MutableState<Job?>,
    val userClickLockUntil: MutableState<Long>,
    val showLearningPopup: MutableState<Boolean>,
    val showWordPopup: MutableState<Boolean>,
    val learningPopupGuid: MutableState<String?>,
) : (String) -> Unit {
    // 双击单词 → 查询该词释义
    override operator fun invoke(word: String) {
        // Arguments are positional, so their order must match lookupWord's parameters; no
        // programmatic-play deadline is passed here.
        lookupWord(
            vm, exoPlayer, scope, wordState, pauseWatchJob, userClickLockUntil,
            showLearningPopup, showWordPopup, learningPopupGuid, index, sentence, word,
        )
    }
}
