package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

/** 句子中的一个单词及其显示颜色。 */
data class SentenceWord(
    val words: String = "",
    val wordsColor: String = ""
)
