/*
 * Private suspend wrapper that forwards the id unchanged to collectWord.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

private suspend fun collectWordOnce(id: Int) {
    collectWord(id)
}
