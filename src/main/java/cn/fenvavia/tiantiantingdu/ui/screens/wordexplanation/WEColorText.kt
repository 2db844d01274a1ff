package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

/**
 * 彩色文本
 */
data class WEColorText(
    val words: String? = null,
    val wordsColor: String? = null,
    val underLine: Int? = null,// 下划线
)
