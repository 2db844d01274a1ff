/*
 * Holds the immutable state of the follow-along screen: the sentence list and selected index,
 * playback and text-visibility settings, recording and evaluation flags, and per-sentence results
 * in maps keyed by Int.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import cn.fenvavia.tiantiantingdu.data.model.VoiceEvaluation

import java.io.File

/**
 * The defaults describe an empty screen: no sentences, index 0, rate 1.0, and Follow mode with All
 * text.
 */
data class VideoFollowState(
    val sentences: List<VideoFollowSentence> = emptyList(),
    val currentIndex: Int = 0,
    val audioUrl: String = "",
    val videoUrl: String = "",
    val mode: FollowMode = FollowMode.Follow,
    val visibility: TextVisibility = TextVisibility.All,
    val playbackRate: Double = 1.0,
    val autoReplay: Boolean = false,
    val isRecording: Boolean = false,
    val isEvaluating: Boolean = false,
    val isPlayingOriginal: Boolean = false,
    val playbackProgress: Float = 0f,
    val statusText: String = "",
    val scoreMap: Map<Int, Int> = emptyMap(),
    val recordingMap: Map<Int, File> = emptyMap(),
    val audioUrlMap: Map<Int, String> = emptyMap(),
    val evaluationMap: Map<Int, VoiceEvaluation> = emptyMap(),
    val isDubPreviewing: Boolean = false,
) {
    /**
     * This counts the keys in recordingMap, so it reports how many entries hold a recording, not
     * how many sentences exist.
     */
    val dubRecordedCount: Int get() = recordingMap.size

    /** Current sentence, safe against out-of-bounds. */
    val currentSentence: VideoFollowSentence?
        get() = sentences.getOrNull(currentIndex)
}
