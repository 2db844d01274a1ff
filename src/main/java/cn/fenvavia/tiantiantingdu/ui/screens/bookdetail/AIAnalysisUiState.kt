package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/** AI 解析状态 */
data class AIAnalysisUiState(
    val analysisData: AIAnalysisData? = null,
    val isPolling: Boolean = false,
    val loadingMsg: String = "AI解析生成中...",
    val highlightIndex: Int = -1,
)
