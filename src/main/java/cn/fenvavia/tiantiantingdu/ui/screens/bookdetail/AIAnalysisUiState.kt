package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/** AI 解析状态 */
data class AIAnalysisUiState(
    val data: AIAnalysisData? = null,
    val loading: Boolean = false,
    val progressText: String = "AI解析生成中...",
    val highlightIndex: Int = -1,
)
