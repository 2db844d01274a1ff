/*
 * One subtitle line in English and Chinese, with start and end times.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

data class WorkSubtitle(
    val en: String,
    val cn: String,
    val start: Double,
    val end: Double
)
