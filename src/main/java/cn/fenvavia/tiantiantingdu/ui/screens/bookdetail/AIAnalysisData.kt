package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/** AI 解析数据 */
data class AIAnalysisData(
    val keyDifficultySummaryList: List<KeyDifficultySummary>? = null,
    val sentenceAnalysisList: List<SentenceAnalysis>? = null
)
