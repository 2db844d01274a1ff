/*
 * Keeps the achievement screen's state as StateFlows: study totals from the summary request, seven
 * WeekDay bars from the calendar request, the selected week offset and a refreshing flag. reload
 * fetches the summary and then the calendar in one coroutine. prevWeek and nextWeek change the
 * offset and refetch only the calendar. weekRange turns the offset into a Monday-to-Sunday span,
 * and both the label and the calendar request use it, so the label always matches the data.
 * calendarToken lets only the newest calendar load write weekDays.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.achievement

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 成就页数据：GetWatchSummary（学习时长汇总）+ GetWatchCalendar（按周的每日学习）
 */
class AchievementViewModel : ViewModel() {

    private val _totalDuration = MutableStateFlow(0)
    val totalDuration: StateFlow<Int> = _totalDuration.asStateFlow()

    private val _weekDuration = MutableStateFlow(0)
    val weekDuration: StateFlow<Int> = _weekDuration.asStateFlow()

    /**
     * Only read by weekChangePercent, as the base of the comparison.
     */
    private val _lastWeekDuration = MutableStateFlow(0)
    val lastWeekDuration: StateFlow<Int> = _lastWeekDuration.asStateFlow()

    private val _weekDays = MutableStateFlow<List<WeekDay>>(emptyList())
    val weekDays: StateFlow<List<WeekDay>> = _weekDays.asStateFlow()

    /**
     * nextWeek stops at 0, so this is never positive, while prevWeek has no lower bound.
     */
    private val _weekOffset = MutableStateFlow(0)  // 0=本周，-1=上周，以此类推
    val weekOffset: StateFlow<Int> = _weekOffset.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /** 本周相比上周的变化百分比（上周为 0 时：本周有学习记 100%，否则 0） */
    val weekChangePercent: Int
        get() {
            val last = _lastWeekDuration.value
            return if (last == 0) {
                if (_weekDuration.value > 0) 100 else 0
            } else {
                (((_weekDuration.value - last).toDouble() / last) * 100).roundToInt()
            }
        }

    /**
     * 当前所选周的日期范围标签，示例：`5月18日 - 5月24日`
     */
    val weekRangeLabel: String
        get() {
            val (monday, sunday) = weekRange(_weekOffset.value)
            val fmt = SimpleDateFormat("M月d日", Locale.CHINA)
            return "${fmt.format(monday.time)} - ${fmt.format(sunday.time)}"
        }

    fun reload() {
        viewModelScope.launch {
            // Both loaders wrap their requests in runCatching, so the flag is cleared after the
            // calls return even when a request fails.
            _isRefreshing.value = true
            loadSummary()
            loadCalendar()
            _isRefreshing.value = false
        }
    }

    fun prevWeek() {
        _weekOffset.value -= 1
        // Each tap starts its own load, and the token decides which result is kept.
        viewModelScope.launch { loadCalendar() }
    }

    fun nextWeek() {
        if (_weekOffset.value >= 0) return
        _weekOffset.value += 1
        viewModelScope.launch { loadCalendar() }
    }

    private suspend fun loadSummary() {
        val result = runCatching {
            val type = object : TypeToken<WatchSummaryResp>() {}.type
            ApiClient.get<WatchSummaryResp>("/WatchRecord/GetWatchSummary", type)
        }
        // A failure or null data leaves the previous totals unchanged.
        result.onSuccess { resp ->
            resp.data?.let {
                _totalDuration.value = it.totalDuration ?: 0
                _weekDuration.value = it.weekDuration ?: 0
                _lastWeekDuration.value = it.lastWeekDuration ?: 0
            }
        }
    }

    /**
     * Raised on every loadCalendar call. viewModelScope runs on the main dispatcher, so the
     * increments and checks run one after another, not in parallel.
     */
    private var calendarToken = 0

    suspend fun loadCalendar() {
        // 用 token 防抖：翻页快速操作时，只用最后一次结果
        val myToken = ++calendarToken
        val (monday, sunday) = weekRange(_weekOffset.value)
        // Locale.US keeps the date keys in ASCII digits, so they can be matched against the keys
        // of the response map.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val start = fmt.format(monday.time)
        val end = fmt.format(sunday.time)
        val weekLabels = listOf("一", "二", "三", "四", "五", "六", "日")
        val today = fmt.format(Calendar.getInstance().time)

        // 后端返回 { "yyyy-MM-dd": 秒数 }（最近播放页同样按秒读）；柱状图按分钟画
        val result = runCatching {
            val type = object : TypeToken<Map<String, Int>>() {}.type
            ApiClient.post<Map<String, Int>>(
                "/WatchRecord/GetWatchCalendar",
                mapOf("StartDate" to start, "EndDate" to end),
                type
            )
        }
        result.onSuccess { resp ->
            // 如果这次请求已经过期（翻页太快），丢弃结果
            if (myToken != calendarToken) return
            // Days missing from the map count as 0.
            val map = resp.data ?: emptyMap()
            val days = mutableListOf<WeekDay>()
            // Clone it so stepping through the week does not move the Monday used elsewhere.
            val cal = monday.clone() as Calendar
            for (i in 0 until 7) {
                val dateKey = fmt.format(cal.time)
                days.add(
                    WeekDay(
                        label = weekLabels[i],
                        dateStr = dateKey,
                        duration = (map[dateKey] ?: 0) / 60,
                        isToday = dateKey == today
                    )
                )
                cal.add(Calendar.DAY_OF_MONTH, 1)
            }
            _weekDays.value = days
        }
        // 失败时填充 7 天空数据
        result.onFailure {
            // 避免覆盖更新的好结果：先检查
            if (myToken != calendarToken) return
            // The failure fallback gives seven labelled bars with an empty dateStr and no today
            // mark.
            _weekDays.value = weekLabels.map { label ->
                WeekDay(label = label, dateStr = "", duration = 0, isToday = false)
            }
        }
    }

    /**
     * 返回指定偏移周的周一与周日（均为当天 0 点）。
     */
    private fun weekRange(offset: Int): Pair<Calendar, Calendar> {
        val cal = Calendar.getInstance(Locale.CHINA).apply {
            firstDayOfWeek = Calendar.MONDAY
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
        // Wednesday (4) gives MONDAY (2) - 4 = -2. Sunday gives -6, so a Sunday counts as the end
        // of the week that began six days before.
        val daysFromMonday = if (dayOfWeek == Calendar.SUNDAY) -6 else (Calendar.MONDAY - dayOfWeek)
        cal.add(Calendar.DAY_OF_MONTH, daysFromMonday)
        // An offset of -1 moves back seven days to the previous Monday.
        cal.add(Calendar.WEEK_OF_YEAR, offset)
        val monday = cal.clone() as Calendar
        val sunday = cal.clone() as Calendar
        // The time fields were zeroed above, so both ends are midnight.
        sunday.add(Calendar.DAY_OF_MONTH, 6)
        return monday to sunday
    }
}
