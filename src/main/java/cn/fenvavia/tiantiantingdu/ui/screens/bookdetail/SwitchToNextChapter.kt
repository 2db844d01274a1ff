/*
 * Moves the book to the next chapter through switchChapter; the article guid state becomes next
 * only when switchChapter invokes the callback.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.runtime.MutableState

internal suspend fun switchToNextChapter(
    model: ArticleReadingViewModel,
    bookGuid: String,
    next: String,
    articleGuid: MutableState<String>
) {
    switchChapter(model, bookGuid, next) { articleGuid.value = next }
}
