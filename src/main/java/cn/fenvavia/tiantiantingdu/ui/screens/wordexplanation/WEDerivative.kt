package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

/**
 * 派生词
 */
data class WEDerivative(
    val wordDerivative: String? = null,// 派生词内容
    val wordVoiceEn: String? = null,// 英式音频
    val wordVoiceUs: String? = null,// 美式音频
    val derivativesMeanData: List<WEDerivativeMeaning>? = null,// 词义
)
