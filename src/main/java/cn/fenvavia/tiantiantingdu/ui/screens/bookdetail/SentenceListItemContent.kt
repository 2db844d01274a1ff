/*
 * Renders one row of the sentence list and passes SentenceRow whether this row's index matches the
 * shared current index.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun LazyItemScope.SentenceListItemContent(
    index: Int,
    items: List<LyricItem>,
    vm: ArticleReadingViewModel,
    onWordDoubleTap: (String) -> Unit,
    currentIndex: State<Int>
) {
    val lyric = items[index]
    // Reading the State here makes this row recompose whenever the current index changes.
    val isCurrent = index == currentIndex.value

    SentenceRow(vm, lyric, index, isCurrent, onWordDoubleTap)
}
