package cn.fenvavia.tiantiantingdu.ui.screens.read

/**
 * One card of the recent daily sentences list.
 */
internal data class RecentSentenceItem(
    val guid: String,
    val recommendDate: String,
    val day: String,
    val monthYear: String,
    val en: String,
    val cn: String,
    val tag: String,
    val bgUrl: String,
    val audioUrl: String,
    val followCount: Int,
)
