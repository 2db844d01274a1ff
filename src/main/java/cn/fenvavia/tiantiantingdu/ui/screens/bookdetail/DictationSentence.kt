package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/**
 * 默写页的一句
 */
data class DictationSentence(
    /** 句子时间戳键 */
    val timestamp: String,
    /** 英文原句 */
    val en: String,
    /** 中文翻译 */
    val zh: String,
    /** 本句可填空的单词 */
    val wordList: List<String>,
    /** 句子起止秒数 */
    val start: Double,
    val end: Double?,
)
