/*
 * Attaches a two-callback tap detector to a word of a sentence, and both callbacks seek to the
 * sentence's timestamp and index.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.ui.input.pointer.PointerInputScope
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

suspend fun PointerInputScope.detectSentenceTaps(
    vm: ArticleReadingViewModel,
    lyric: LyricItem,
    index: Int,
    onWordDoubleTap: (String) -> Unit,
    word: String
) {
    detectTapWithDouble(
        {
            vm.seekTo(lyric.timestamp, index)
            // The toast appears only while DoubleTapGuide reports not shown, then it is marked so
            // it appears once.
            if (!DoubleTapGuide.hasShown()) {
                ToastManager.show("双击单词查询释义")
                DoubleTapGuide.markShown()
            }
        },
        {
            vm.seekTo(lyric.timestamp, index)
            // The second callback also hands the word to the caller.
            onWordDoubleTap(word)
        }
    )
}
