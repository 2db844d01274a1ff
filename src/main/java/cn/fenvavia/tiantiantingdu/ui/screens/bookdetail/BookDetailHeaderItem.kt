/*
 * Renders the book header as a LazyColumn item with the current chapter count.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** LazyColumn 头部 item。 */
private class BookDetailHeaderItem(
    private val book: BookDetailModel,
    private val chapters: MutableState<List<BookChapter>>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(lazyScope: LazyItemScope) {
        // Reading chapters.value inside composition refreshes the count when the list changes.
        HeaderSection(book, chapters.value.size)
    }
}
