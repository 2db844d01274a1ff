/*
 * Holds one sentence's two text fields with its start and end times as Doubles.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

data class VideoFollowSentence(
    val en: String,
    val zh: String,
    val start: Double,
    val end: Double,
)
