package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/**
 * 跟读的一句：英文、中文和在章节音频中的起止秒数。
 */
data class FollowReadSentence(
    val en: String,
    val zh: String,
    val start: Double,
    val end: Double,
)
