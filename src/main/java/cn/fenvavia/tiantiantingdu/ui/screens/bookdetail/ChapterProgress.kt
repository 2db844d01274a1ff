/*
 * Holds one chapter's playback seconds, percentage, finished flag and last-played text.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

data class ChapterProgress(
    val seconds: Int,
    val pct: Double,
    val isFinished: Boolean,
    val lastPlayedAt: String
)
