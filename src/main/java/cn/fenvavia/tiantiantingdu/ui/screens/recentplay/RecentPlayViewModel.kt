/*
 * Loads the recent-listening screen's data from two endpoints and exposes it as state flows.
 * reload runs one coroutine that first fetches per-date seconds for the last seven days, turning
 * them into bars and a total, then fetches up to 50 per-book records. Each fetch is wrapped in
 * runCatching, so a failed request keeps that flow's previous value.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.recentplay

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RecentPlayViewModel : ViewModel() {

    /**
     * Holds the per-book list from the last successful loadByBook; groupedRecords reads from it.
     */
    private val _records = MutableStateFlow<List<BookWatchRecord>>(emptyList())
    val records: StateFlow<List<BookWatchRecord>> = _records.asStateFlow()

    /** 按日期 (yyyy-MM-dd) 聚合 */
    val groupedRecords: Map<String, List<BookWatchRecord>>
        get() {
            val grouped = mutableMapOf<String, MutableList<BookWatchRecord>>()
            for (r in _records.value) {
                // The key is the first ten characters of the timestamp, its yyyy-MM-dd part; a
                // null or empty time gives an empty key and that record joins no group.
                val key = (r.lastWatchTime ?: "").take(10)
                if (key.isNotEmpty()) grouped.getOrPut(key) { mutableListOf() }.add(r)
            }
            // Rebuilt on every read rather than cached; groups keep the order in which their first
            // record appears in the list.
            return grouped
        }

    /** 本周日历：7 项（从 6 天前到今天），每项 (显示标签, 秒数) */
    private val _weekDays = MutableStateFlow<List<WeekBar>>(emptyList())
    val weekDays: StateFlow<List<WeekBar>> = _weekDays.asStateFlow()

    /** 本周总秒数 */
    private val _weekTotalSeconds = MutableStateFlow(0)
    val weekTotalSeconds: StateFlow<Int> = _weekTotalSeconds.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    fun reload() {
        viewModelScope.launch {
            // The two loads run one after the other in this coroutine, so isRefreshing stays true
            // until both have finished.
            _isRefreshing.value = true
            loadCalendar()
            loadByBook()
            _isRefreshing.value = false
        }
    }

    private suspend fun loadCalendar() {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val end = Calendar.getInstance()
        val start = end.clone() as Calendar
        // Start is six days before end, so the request spans seven calendar days including today.
        start.add(Calendar.DAY_OF_MONTH, -6)

        runCatching {
            val req = mapOf("StartDate" to fmt.format(start.time), "EndDate" to fmt.format(end.time))
            ApiClient.post<Map<String, Int>>(
                "/WatchRecord/GetWatchCalendar",
                req,
                object : TypeToken<Map<String, Int>>() {}.type
            )
        }.onSuccess { resp ->
            val map = resp.data ?: emptyMap()

            val bars = mutableListOf<WeekBar>()
            var total = 0
            // Walks from oldest to newest so the last bar is today; a date absent from the
            // response counts as 0, so seven bars are always built.
            for (i in 6 downTo 0) {
                val day = end.clone() as Calendar
                day.add(Calendar.DAY_OF_MONTH, -i)
                val sec = map[fmt.format(day.time)] ?: 0
                total += sec
                val label = when {
                    isToday(day) -> "今"
                    isYesterday(day) -> "昨"
                    else -> SimpleDateFormat("M.d", Locale.US).format(day.time)
                }
                bars.add(WeekBar(label = label, seconds = sec))
            }
            _weekDays.value = bars
            _weekTotalSeconds.value = total
        }
    }

    private suspend fun loadByBook() {
        runCatching {
            ApiClient.get<WatchByBookResp>(
                "/WatchRecord/GetWatchByBook?pageIndex=1&pageSize=50",
                object : TypeToken<WatchByBookResp>() {}.type
            )
        }.onSuccess { resp ->
            _records.value = resp.data?.list ?: emptyList()
        }
    }

    /**
     * Compares by year and day of year against the clock at call time.
     */
    private fun isToday(c: Calendar): Boolean {
        val today = Calendar.getInstance()
        return c.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
            c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
    }

    private fun isYesterday(c: Calendar): Boolean {
        val yesterday = Calendar.getInstance()
        yesterday.add(Calendar.DAY_OF_MONTH, -1)
        return c.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
            c.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)
    }
}
