/*
 * Shows the user's recent viewing: a seven-bar chart of this week's watch time, then watch records
 * grouped by day. The screen reads bars, weekly total, refresh flag and records from
 * RecentPlayViewModel flows. It asks the model to reload once on entry and again on each
 * pull-to-refresh. WeekChart scales every bar against the week's largest value. RecordRow opens a
 * course or a book detail page, choosing by looking the guid up in the locally stored watch
 * entries of LocalChapterWatchStore.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.recentplay

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.components.DetailTopBar
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.LocalChapterWatchStore
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import coil.compose.AsyncImage

/** 最近播放：本周 7 天的观看时长柱状图，与按日期分组的最近看过的书和课程（点开进入书籍或课程详情）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecentPlayScreen(model: RecentPlayViewModel = viewModel()) {
    val bars by model.weekDays.collectAsState()
    val total by model.weekTotalSeconds.collectAsState()
    val isRefreshing by model.isRefreshing.collectAsState()
    // groupedRecords is computed from records on each read; collecting records recomposes on change.
    val records by model.records.collectAsState()
    // Keyed on records, so the grouping is read again only when the collected records change;
    // without the key the remembered groups would keep their first value.
    val groups = remember(records) { model.groupedRecords }

    // Keyed on Unit, so the reload runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.reload() }

    Column(Modifier.fillMaxSize().background(Theme.background)) {
        DetailTopBar(title = "最近播放")
        // Pulling down calls the same reload as the first load, and the spinner follows the
        // model's isRefreshing flow.
        PullToRefreshBox(isRefreshing = isRefreshing, onRefresh = { model.reload() }, modifier = Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize()) {
                // The chart is always the first item, even when there are no records.
                item { WeekChart(bars, total) }
                if (groups.isEmpty()) item {
                    Text("暂无播放记录", color = Theme.textTertiary, fontSize = 14.sp, modifier = Modifier.padding(Theme.spacingL))
                }
                // Each group adds a date header item followed by one row per record, in the order
                // the model groups them.
                groups.forEach { (day, list) ->
                    item {
                        Text(formatGroupLabel(day), color = Theme.textSecondary, fontSize = 13.sp,
                            modifier = Modifier.padding(horizontal = Theme.spacingL, vertical = Theme.spacingS))
                    }
                    items(list) { r -> RecordRow(r) }
                }
            }
        }
    }
}

@Composable
private fun WeekChart(bars: List<WeekBar>, total: Int) {
    // Coerced to at least 1 so the division below never divides by zero; in a week with no
    // watching, every bar falls back to the minimum height.
    val max = (bars.maxOfOrNull { it.seconds } ?: 0).coerceAtLeast(1)
    Column(
        Modifier.fillMaxWidth().padding(Theme.spacingL).clip(RoundedCornerShape(Theme.radiusMedium))
            .background(Theme.cardBackground).padding(Theme.spacingL),
    ) {
        Text("本周共 ${formatMinutes(total)}", color = Theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(Theme.spacingM))
        Row(Modifier.fillMaxWidth().height(100.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            bars.forEach { bar ->
                Column(Modifier.fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Bottom) {
                    // Bar height is 80% of the row, scaled by seconds over the week's maximum,
                    // plus a 2% floor so a zero day still shows a stub. The Float factor comes
                    // first, so no integer division truncates it: with a 600-second maximum, a
                    // 300-second day gets 0.8 × 300 / 600 + 0.02 = 0.42 of the height.
                    Box(
                        Modifier.width(16.dp).fillMaxHeight(0.8f * bar.seconds / max + 0.02f)
                            .clip(RoundedCornerShape(4.dp)).background(Theme.primary),
                    )
                    Text(bar.label, color = Theme.textTertiary, fontSize = 11.sp)
                }
            }
        }
    }
}

@Composable
private fun RecordRow(r: BookWatchRecord) {
    // A null or empty book guid makes the row do nothing. Otherwise isCourse scans every locally
    // stored watch entry for one with this guid that is flagged as a course. Only such a match
    // opens CourseDetail; any other guid opens BookDetail.
    Row(
        Modifier.fillMaxWidth().background(Theme.cardBackground)
            .clickable { r.bookGuid?.takeIf { it.isNotEmpty() }?.let { Router.push(if (isCourse(it)) AppDestination.CourseDetail(it) else AppDestination.BookDetail(it)) } }
            .padding(horizontal = Theme.spacingL, vertical = Theme.spacingM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = r.coverPic, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(Theme.radiusSmall)),
        )
        Spacer(Modifier.width(Theme.spacingM))
        Column(Modifier.weight(1f)) {
            Text(r.bookName.orEmpty(), color = Theme.textPrimary, fontSize = 14.sp, maxLines = 1)
            // A missing duration is shown as zero.
            Text("观看 ${formatMinutes(r.totalDuration ?: 0)}", color = Theme.textTertiary, fontSize = 12.sp)
        }
    }
}

/** 课程的观看记录由课程播放页记入本机（isCourse），书籍的不是。 */
private fun isCourse(guid: String): Boolean =
    LocalChapterWatchStore.top(Int.MAX_VALUE).any { (_, w) -> w.bookGuid == guid && w.isCourse }
