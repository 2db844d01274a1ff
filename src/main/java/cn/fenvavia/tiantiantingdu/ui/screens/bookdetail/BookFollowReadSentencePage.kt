/*
 * Renders one follow-read sentence per pager page and writes the cover and score-detail toggles
 * back to state holders owned by the caller.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** HorizontalPager 句子页 item。 */
class BookFollowReadSentencePage(
    private val state: State<FollowReadUiState>,
    private val coverIndex: MutableIntState,
    private val showScoreDetail: MutableState<Boolean>,
) : @Composable (PagerScope, Int) -> Unit {
    @Composable
    override fun invoke(pagerScope: PagerScope, page: Int) {
        // page indexes sentences directly, so the pager's page count must not exceed the list
        // size. A cover click cycles coverIndex through 0, 1 and 2, so 2 wraps to 0.
        SentenceCard(
            sentence = state.value.sentences[page],
            index = page,
            total = state.value.sentences.size,
            coverIndex = coverIndex.value,
            score = state.value.scoreValue,
            onCoverClick = { coverIndex.value = (coverIndex.value + 1) % 3 },
            onScoreClick = { showScoreDetail.value = true },
        )
    }
}
