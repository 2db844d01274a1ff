package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/**
 * 跟读的章节数据。
 */
data class FollowReadChapter(
    val guid: String,
    val name: String,
    val contentUrlFilepath: String?,
)
