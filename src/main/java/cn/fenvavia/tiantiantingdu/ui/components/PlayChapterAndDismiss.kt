/*
 * Click handler that starts the given chapter through PlayerHub and only afterwards calls
 * onDismiss.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub

internal class PlayChapterAndDismiss(
    private val chapter: PlayerHub.ChapterEntry,
    private val onDismiss: () -> Unit,
) : (() -> Unit) {

    override fun invoke() {
        PlayerHub.playChapter(chapter)
        onDismiss()
    }

}
