/*
 * Holds one scored word, an optional phonetic string and its per-phoneme results.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

internal data class EvalWord(
    val text: String,
    val score: Double,
    val phonetic: String?,
    val phonemes: List<EvalPhoneme>,
)
