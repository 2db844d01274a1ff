package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

// 单句解析
data class SentenceAnalysis(
    val sentenceText: String? = null,
    val sentenceanalysis: String? = null,
    val sentenceDifficulty: String? = null
)
