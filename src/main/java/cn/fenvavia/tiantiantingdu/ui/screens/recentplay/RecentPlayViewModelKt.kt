/*
 * Text formatters for the recent-play screen: durations as Chinese hours and minutes, and
 * date-group keys as today, yesterday or a full Chinese date.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.recentplay

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

fun formatMinutes(seconds: Int): String {
    // Leftover seconds are dropped once a minute is reached; only positive input under 60 reaches
    // the seconds branch, e.g. 45 gives "45 秒" while 3700 gives "1 小时 1 分钟".
    if (seconds <= 0) return "0 分钟"
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    return when {
        h > 0 && m > 0 -> "$h 小时 $m 分钟"
        h > 0 -> "$h 小时"
        m > 0 -> "$m 分钟"
        else -> "$seconds 秒"
    }
}

/** 格式化日期组标签：今天 / 昨天 / yyyy年M月d日 */
fun formatGroupLabel(dateKey: String): String {
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    // A key that fails to parse is returned unchanged as its own label.
    val d = runCatching { fmt.parse(dateKey) }.getOrNull() ?: return dateKey
    val cal = Calendar.getInstance().apply { time = d }
    val today = Calendar.getInstance()
    val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
    return when {
        cal.isSameDay(today) -> "今天"
        cal.isSameDay(yesterday) -> "昨天"
        else -> SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(d)
    }
}

private fun Calendar.isSameDay(other: Calendar): Boolean =
    get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
        get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)
