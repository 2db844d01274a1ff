/*
 * Holds one scored sentence, its per-word results, its feedback lines and two audio URLs that may
 * be null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

internal data class EvalSentence(
    val text: String,
    val score: Double,
    val words: List<EvalWord>,
    val feedback: List<String>,
    val audioUrl: String?,
    val myAudioUrl: String?,
)
