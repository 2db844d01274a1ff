/*
 * A click callback that binds one word to the view-model, so each row gets its own selection
 * action.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studyrecord

/**
 * 单词行点击：选中该词（detailGuid 为空时按空串处理）
 */
internal class WordSelectAction(
    private val vm: StudyRecordViewModel,
    private val word: StudyRecordWord,
) : () -> Unit {
    override fun invoke() {
        vm.selectWord(word.detailGuid ?: "")
    }
}
