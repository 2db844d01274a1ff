package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

/**
 * 词汇拆分
 */
data class WEAffix(
    val wordPrefix: String? = null,// 前缀
    val wordSuffix: String? = null,// 后缀
    val wordRoot: String? = null,// 词根
    val wordStory: String? = null,// 词根故事
)
