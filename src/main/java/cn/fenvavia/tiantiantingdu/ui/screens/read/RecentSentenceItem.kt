package cn.fenvavia.tiantiantingdu.ui.screens.read

/**
 * File-private, so only code in this file can create or read these items.
 */
private data class RecentSentenceItem(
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
