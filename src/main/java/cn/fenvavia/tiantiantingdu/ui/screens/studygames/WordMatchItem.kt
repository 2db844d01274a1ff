/*
 * One word-match card: its text, a language flag, and pair, detail and book ids.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studygames

data class WordMatchItem(
    val id: Long,
    val pairId: Int,
    val text: String,
    val isEnglish: Boolean,
    val detailId: Int,
    val bookId: Int,
)
