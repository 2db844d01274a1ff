/*
 * One lyric entry with an id, two texts, and a numeric and string timestamp.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

data class LyricItem(
    val id: String,
    val en: String,
    val zh: String,
    val timestamp: Double,
    val timestampStr: String
)
