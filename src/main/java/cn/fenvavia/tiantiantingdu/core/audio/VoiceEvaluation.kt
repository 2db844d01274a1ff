/*
 * Holds a speech evaluation result: nullable scores per dimension, a source string and per-word
 * items.
 */
package cn.fenvavia.tiantiantingdu.core.audio

/**
 * 语音评测结果
 */
data class VoiceEvaluation(
    val Overall: Double? = null,
    val Pronunciation: Double? = null,
    val Fluency: Double? = null,
    val Integrity: Double? = null,
    val Rhythm: Double? = null,
    val Speed: Double? = null,
    val Source: String? = null,
    val Words: List<WordScoreItem>? = null,
) {
    /**
     * A missing overall score reads as 0.0.
     */
    val overall: Double get() = Overall ?: 0.0
}
