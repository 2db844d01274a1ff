package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/**
 * 默写页控制态。
 *
 * @param sentences 句子列表
 * @param currentIndex 当前句索引
 * @param isPlaying TTS 播放中
 * @param hiddenState Map<sentenceIndex, Map<wordIndex, isHidden>>
 * @param allRevealed Map<sentenceIndex, isAllRevealed>
 */
data class DictationUiState(
    val sentences: List<DictationSentence> = emptyList(),
    val currentIndex: Int = 0,
    val isPlaying: Boolean = false,
    val hiddenState: Map<Int, Map<Int, Boolean>> = emptyMap(),
    val allRevealed: Map<Int, Boolean> = emptyMap(),
)
