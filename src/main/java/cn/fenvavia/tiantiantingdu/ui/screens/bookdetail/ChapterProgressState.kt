/*
 * Models a chapter's progress as untouched, in progress or finished, and maps each case to a
 * display label.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import kotlin.math.max
import kotlin.math.min

sealed class ChapterProgressState {
    data object Untouched : ChapterProgressState()
    data class InProgress(val pct: Double, val seconds: Int) : ChapterProgressState()
    data object Finished : ChapterProgressState()

    val displayText: String
        get() = when (this) {
            is Untouched -> "未学"
            is InProgress -> {
                // Floors pct and clamps it to 1..99, so 0.4 shows 1% and 99.7 shows 99%, while
                // zero or negative shows 0%.
                val rounded = if (pct <= 0) 0 else max(1, min(99, Math.floor(pct).toInt()))
                "上次播放 $rounded%"
            }
            is Finished -> "✓ 已完成"
        }
}
