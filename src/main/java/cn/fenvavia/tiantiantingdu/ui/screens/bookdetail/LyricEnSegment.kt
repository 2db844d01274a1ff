/*
 * One piece of English lyric text with an optional color string.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

data class LyricEnSegment(
    val text: String? = null,
    val color: String? = null,
)
