package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/**
 * 章节跟读页状态。score 是当前句的总分，evaluation 是它的评测详情（含逐词得分）。
 */
data class FollowReadUiState(
    val sentences: List<FollowReadSentence> = emptyList(),
    val currentIndex: Int = 0,
    val loading: Boolean = false,
    val chapters: List<FollowReadChapter> = emptyList(),
    val currentChapterIndex: Int = 0,
    val isStandardPlaying: Boolean = false,
    val isRecording: Boolean = false,
    val isEvaluating: Boolean = false,
    val hasRecording: Boolean = false,
    val isPlayingRecording: Boolean = false,
    val score: Int = 0,
    val evaluation: VoiceEvaluation? = null,
) {
    /** The score to show, or null while the current sentence has no evaluation. */
    val scoreValue: Int? get() = if (evaluation != null) score else null
}
