/*
 * Private variant that moves to the next chapter via switchChapter; articleGuid becomes next only
 * when the callback runs.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.runtime.MutableState

private suspend fun switchToNextChapterB(
    model: ArticleReadingViewModel,
    bookGuid: String,
    next: String,
    articleGuid: MutableState<String>
) {
    switchChapter(model, bookGuid, next) { articleGuid.value = next }
}
