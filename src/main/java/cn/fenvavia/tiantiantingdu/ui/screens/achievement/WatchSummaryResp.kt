/*
 * Carries three nullable durations (total, this week, last week); null defaults keep a missing
 * value distinct from zero.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.achievement

data class WatchSummaryResp(
    val totalDuration: Int? = null,
    val weekDuration: Int? = null,
    val lastWeekDuration: Int? = null
)
