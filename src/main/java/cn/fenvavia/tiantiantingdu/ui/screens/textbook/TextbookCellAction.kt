/*
 * Click callback for a textbook cell that passes its book and study-mode flag to onSelectBook.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.textbook

/**
 * 单元格点击回调：选择该教材
 */
internal class TextbookCellAction(
    private val vm: TextbookSelectViewModel,
    private val book: TextbookBook,
    private val studyMode: Boolean
) : Function0<Unit> {
    override fun invoke() = onSelectBook(vm, book, studyMode)
}
