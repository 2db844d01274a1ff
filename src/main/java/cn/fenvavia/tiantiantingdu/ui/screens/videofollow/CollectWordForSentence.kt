/*
 * Suspends while the book-detail collectWord routine handles the given id.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.collectWord

/** 收藏单词 */
internal suspend fun collectWordForSentence(id: Int) {
    collectWord(id)
}
