package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

/** 生词例句 */
data class ExampleSentence(
    val name: String? = null,
    val textCh: String? = null,
    val textVoiceEn: String? = null,
    val textList: List<SentenceWord> = emptyList()
)
