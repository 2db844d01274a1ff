/*
 * Moves the book to the previous chapter through switchChapter; the article guid state becomes
 * prev only when switchChapter invokes the callback.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.runtime.MutableState

internal suspend fun switchToPrevChapter(
    model: ArticleReadingViewModel,
    bookGuid: String,
    prev: String,
    articleGuid: MutableState<String>
) {
    switchChapter(model, bookGuid, prev) { articleGuid.value = prev }
}
