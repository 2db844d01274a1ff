/*
 * Private variant that moves to the previous chapter via switchChapter; articleGuid becomes prev
 * only when the callback runs.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.runtime.MutableState

private suspend fun switchToPrevChapterB(
    model: ArticleReadingViewModel,
    bookGuid: String,
    prev: String,
    articleGuid: MutableState<String>
) {
    switchChapter(model, bookGuid, prev) { articleGuid.value = prev }
}
