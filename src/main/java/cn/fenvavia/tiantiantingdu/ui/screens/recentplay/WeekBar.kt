/*
 * One bar of a weekly chart: a text label paired with a count of seconds.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.recentplay

data class WeekBar(
    val label: String,
    val seconds: Int,
)
