/*
 * Describes one day in a week view: its label, date string, duration and whether it is today.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.achievement

data class WeekDay(
    val label: String,
    val dateStr: String,
    val duration: Int,
    val isToday: Boolean,
)
