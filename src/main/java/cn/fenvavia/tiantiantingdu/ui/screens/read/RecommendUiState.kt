/*
 * Immutable screen state pairing a video word card with a quote, each with its own loading status.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

/**
 * Every field has a default, so the no-argument constructor gives the initial loading state, with
 * empty strings, a zero follow count, and dashes for day and month.
 */
data class RecommendUiState(
    val videoState: VideoState = VideoState.Loading,
    val quoteState: QuoteState = QuoteState.Loading,
    val videoUrl: String = "",
    val videoCoverUrl: String = "",
    val videoWord: String = "",
    val videoTranslation: String = "",
    val videoSymbolUs: String = "",
    val quoteEn: String = "",
    val quoteCn: String = "",
    val quoteTag: String = "",
    val quoteFollowCount: Int = 0,
    val quoteBgUrl: String = "",
    val quoteAudioUrl: String = "",
    val quoteGuid: String = "",
    val quoteRecommendDate: String = "",
    val quoteDay: String = "--",
    val quoteMonth: String = "--"
)
