/*
 * Suspends the caller for half a second, then passes the same question list and index state
 * unchanged to the supplied callback.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.practicequestions

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay

// Waits briefly, then moves on to the next question.
internal suspend fun advanceTopicAfterDelay(
    questions: SnapshotStateList<PracticeQuestionVM>,
    currentIndex: MutableIntState,
    nextTopic: (SnapshotStateList<PracticeQuestionVM>, MutableIntState) -> Unit,
) {
    // Cancelling the calling coroutine during this wait means the callback never runs.
    delay(500)
    nextTopic(questions, currentIndex)
}
