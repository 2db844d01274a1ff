@file:JvmName("AchievementViewModelKt")

package cn.fenvavia.tiantiantingdu.ui.screens.achievement

import kotlin.ranges.coerceAtLeast

/** 时长格式化（秒 → "X 小时 Y 分钟"、"X 小时"、"Y 分钟" 或 "S 秒"） */
fun formatMinutes(totalSeconds: Int): String {
    val s = totalSeconds.coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    return when {
        h > 0 && m > 0 -> "$h 小时 $m 分钟"
        h > 0 -> "$h 小时"
        m > 0 -> "$m 分钟"
        // Seconds are shown only under one minute: 3725 gives "1 小时 2 分钟", and 45 gives "45 秒".
        s > 0 -> "$s 秒"
        else -> "0 分钟"
    }
}
