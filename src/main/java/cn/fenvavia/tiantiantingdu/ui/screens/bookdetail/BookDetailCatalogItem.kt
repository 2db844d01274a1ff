/*
 * Renders the chapter catalog as a LazyColumn item. Chapters and progress are read from state
 * holders, so the item recomposes when they change.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** LazyColumn 目录 item。 */
private class BookDetailCatalogItem(
    private val bookGuid: String,
    private val chapters: MutableState<List<BookChapter>>,
    private val progressMap: State<Map<String, Map<String, ChapterProgress>>>,
    private val bookDetail: MutableState<BookDetailModel?>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(lazyScope: LazyItemScope) {
        val chs = chapters.value
        val prog = progressMap.value
        // The click lambda reads chapters.value and bookDetail.value when the click happens, not
        // the chs snapshot, so playback uses the latest list and book detail.
        CatalogSection(
            chapters = chs,
            progressMap = prog,
            bookGuid = bookGuid,
            onChapterClick = { chapter, index ->
                playChapter(bookDetail.value, chapters.value, chapter, index)
            },
        )
    }
}
