package cn.fenvavia.tiantiantingdu.ui.screens.read

/**
 * Property names are the JSON keys Gson reads and writes.
 */
data class DailyRecommendPayload(
    val WordVideo: WordVideoDTO? = null,
    val Sentence: DailySentenceDTO? = null,
    val RecommendDate: String? = null
)
