/*
 * Raw lyric entry whose timestamp and content both default to null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

data class LyricRawItem(
    val timestamp: String? = null,
    val content: LyricContent? = null
)
