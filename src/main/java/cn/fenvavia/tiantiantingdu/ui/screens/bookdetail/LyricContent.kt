/*
 * Lyric line with English segments and Chinese text; fullEnText joins the segments without
 * separators.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

data class LyricContent(
    val en: List<LyricEnSegment>? = null,
    val zh: String? = null,
) {
    val fullEnText: String
        get() = en.orEmpty().joinToString("") { it.text.orEmpty() }
}
