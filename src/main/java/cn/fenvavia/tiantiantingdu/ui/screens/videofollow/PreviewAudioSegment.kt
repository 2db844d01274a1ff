/*
 * Immutable value holding an audio URL with a start time and maximum duration.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

data class PreviewAudioSegment(
    val audioUrl: String,
    val startTime: Double,
    val maxDuration: Double
)
