/*
 * Immutable record of total seconds for one chapter plus book details; every field defaults to
 * empty, zero or false.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

data class LocalChapterWatch(
    val totalSeconds: Int = 0,
    val bookGuid: String = "",
    val chapterName: String = "",
    val bookName: String = "",
    val coverPic: String = "",
    val lastUpdated: Long = 0,
    val isCourse: Boolean = false,
)
