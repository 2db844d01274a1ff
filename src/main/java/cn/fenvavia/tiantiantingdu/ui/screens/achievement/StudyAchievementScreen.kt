/*
 * Builds the study-achievement screen from an AchievementViewModel and a local chapter-watch
 * store. The model's flows are collected as state, while weekRangeLabel and weekChangePercent are
 * read directly from the model during composition. Data is loaded by calling reload once on entry
 * and again on each pull-to-refresh. The arrows call prevWeek and nextWeek, which move weekOffset
 * and drive the selector, the bar chart and the weekly stats. The chapter list is read straight
 * from LocalChapterWatchStore, and its rows navigate through Router to a course or book detail
 * page.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.achievement

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.LocalChapterWatchStore
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import coil.compose.AsyncImage
import kotlin.math.abs
import kotlin.math.max

/// 学习成就：累计看听总时长 / 本周柱状图 / 周统计 /
/// 本地已看动画列表（从 LocalChapterWatchStore 读）。
@Composable
fun StudyAchievementScreen(model: AchievementViewModel = viewModel()) {
    // Each collectAsState subscribes to one model flow, so any emission recomposes the screen with
    // the new value.
    val totalDuration by model.totalDuration.collectAsState()
    val weekDuration by model.weekDuration.collectAsState()
    val weekDays by model.weekDays.collectAsState()
    val weekOffset by model.weekOffset.collectAsState()
    val isRefreshing by model.isRefreshing.collectAsState()

    // Keying on Unit runs reload only when the screen first enters composition, not on every
    // recomposition, so later reloads come only from pull-to-refresh.
    LaunchedEffect(Unit) { model.reload() }

    // The refresh indicator follows isRefreshing alone, so it stays visible until the model sets
    // that flow back to false after reload.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = { model.reload() },
        modifier = Modifier.fillMaxSize().background(Theme.background)
    ) {
    // verticalScroll makes the column a nested-scroll source, which PullToRefreshBox listens to in
    // order to detect a pull once the content is scrolled to the top.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // 顶部 header：渐变 + 勋章 + 副标题
        Box(
            Modifier.fillMaxWidth().height(200.dp)
                .background(Brush.verticalGradient(Theme.headerWarm))
        ) {
            // statusBarsPadding pushes only the header content below the status bar, while the
            // gradient box behind it still starts at the top edge.
            Column(
                Modifier.fillMaxWidth().statusBarsPadding().padding(top = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The remembered interaction source paired with indication = null gives a
                    // click target with no ripple. Remembering it keeps the same instance across
                    // recompositions.
                    val backSource = remember { MutableInteractionSource() }
                    // The back button and the title share one Box, so the title stays centered
                    // across the full width whatever the button's size.
                    Box(
                        Modifier.align(Alignment.CenterStart).size(36.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.15f))
                            .clickable(
                                interactionSource = backSource,
                                indication = null,
                            ) { Router.pop() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                            contentDescription = "返回", Modifier.size(22.dp), tint = Color.White
                        )
                    }
                    Text(
                        "学习成就", modifier = Modifier.align(Alignment.Center),
                        color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold
                    )
                }
                Icon(Icons.Filled.EmojiEvents, contentDescription = null,
                    Modifier.size(50.dp), tint = Color.White)
                Text("记录每一天的进步", color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp)
            }
        }

        // 浮动卡片区
        Column(
            Modifier.fillMaxWidth()
                .offset(y = (-30).dp)
                .padding(horizontal = 14.dp)
                .padding(bottom = 60.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // 累计看听总时长
            TotalDurationCard(totalDuration)
            // 周选择器
            WeekSelector(
                weekRangeLabel = model.weekRangeLabel,
                weekOffset = weekOffset,
                onPrevWeek = { model.prevWeek() },
                onNextWeek = { model.nextWeek() }
            )
            // 柱状图
            BarChart(weekDays)
            // 本周数据
            WeekStatsCard(weekDuration, model.weekChangePercent)
            // 本地已看动画列表
            LocalChaptersSection()
        }
    }
    }
}

/**
 * Takes a count of seconds and shows it through formatMinutes.
 */
@Composable
private fun TotalDurationCard(seconds: Int) {
    // The seconds come from the model's totalDuration flow. Formatting is left entirely to
    // formatMinutes, so any change to the display format belongs there.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Theme.radiusLarge))
            .background(Color.White)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("累计看听总时长", color = Theme.textSecondary, fontSize = 13.sp)
        Text(
            formatMinutes(seconds),
            color = Theme.primary, fontSize = 28.sp, fontWeight = FontWeight.Bold
        )
        // This caption is fixed text. Nothing in this card applies a time zone or a day boundary
        // to the value.
        Text(
            "按北京时间自然日实时累计",
            color = Color.Gray, fontSize = 10.sp
        )
    }
}

/**
 * The selector holds no state of its own. The caller owns weekOffset, where 0 is the latest
 * reachable week and negative values are earlier weeks, and this composable uses it only to gate
 * the next-week arrow.
 */
@Composable
private fun WeekSelector(
    weekRangeLabel: String,
    weekOffset: Int,
    onPrevWeek: () -> Unit,
    onNextWeek: () -> Unit,
) {
    // 用 chevron 箭头切换周，下周箭头置灰表示没有下一周
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Theme.radiusMedium))
            .background(Color.White)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The previous-week arrow is always enabled, so any lower limit on how far back the user
        // can go must live in prevWeek.
        val prevBtnSource = remember { MutableInteractionSource() }
        Icon(
            Icons.Filled.ChevronLeft, contentDescription = "上一周", modifier = Modifier.size(30.dp)
                .clickable(interactionSource = prevBtnSource, indication = null) { onPrevWeek() }
                .padding(4.dp),
            tint = Theme.textSecondary
        )
        // Equal-weight spacers on both sides split the free width evenly, so the range label stays
        // centered between the arrows whatever its length.
        Spacer(Modifier.weight(1f))
        Text(
            weekRangeLabel,
            color = Theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.weight(1f))
        // 本周及以后不能再往后翻：enabled 控制点击，灰色表示不可用
        val nextBtnSource = remember { MutableInteractionSource() }
        // Both the click gate and the tint test the same boundary, so they stay in sync. At
        // weekOffset -1 the arrow is clickable with normal tint, while at 0 or any positive value
        // it is disabled and faded.
        Icon(
            Icons.Filled.ChevronRight, contentDescription = "下一周", modifier = Modifier.size(30.dp)
                .clickable(
                    interactionSource = nextBtnSource,
                    indication = null,
                    enabled = weekOffset < 0
                ) { onNextWeek() }
                .padding(4.dp),
            tint = if (weekOffset >= 0) Color.Gray.copy(alpha = 0.4f) else Theme.textSecondary
        )
    }
}

/**
 * Draws one column per WeekDay in list order, with heights scaled against the largest duration in
 * the list. An empty list leaves only the empty white card.
 */
@Composable
private fun BarChart(list: List<WeekDay>) {
    // The floor of 1 avoids dividing by zero when the list is empty or every day is zero. For
    // durations [0, 30, 120], maxDuration is 120.
    val maxDuration = max(1, list.maxOfOrNull { it.duration } ?: 1)
    // 每列 = 顶部小时数（固定 12dp）+ 中段 bar 区（撑满剩余高度）+ 底部星期标签。
    // bar 高度按 day.duration / maxDuration 比例（最低 6%）。
    Row(
        Modifier
            .fillMaxWidth()
            .height(140.dp)
            .clip(RoundedCornerShape(Theme.radiusMedium))
            .background(Color.White)
            .padding(8.dp),
        Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // Every column has weight 1f, so all days get equal width however many entries the list
        // has.
        list.forEach { day ->
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // 顶部小时数：固定 12dp 占位，保证每列对齐（无数据日仍占位但不显数字）
                val hours = day.duration / 60
                // The fixed 12dp slot is drawn even when it is empty, so the bar areas of all
                // columns start at the same height.
                Box(
                    Modifier.height(12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // hours uses integer division, so it truncates. A duration of 119 shows 1, and
                    // anything under 60 gives 0, so no number is drawn.
                    if (hours > 0) {
                        Text(
                            "$hours", color = Theme.textSecondary,
                            fontSize = 9.sp, maxLines = 1
                        )
                    }
                }
                // bar 区：撑满剩余高度，bar 按比例贴底（BottomCenter）
                Box(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.BottomCenter
                ) {
                    // The fraction is the day's share of the maximum, floored at 6%. With a
                    // maximum of 120, a day of 30 fills 0.25 of the bar area and a day of 0 still
                    // gets a 0.06 stub. The largest day reaches 1.0.
                    val barFraction = max(0.06f, day.duration.toFloat() / maxDuration)
                    // fillMaxHeight(barFraction) measures against the weighted bar box, which is
                    // the column height left after the top slot and the weekday label.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(barFraction)
                            .clip(RoundedCornerShape(4.dp))
                            .background(
                                if (day.isToday) Theme.primary else Theme.primary.copy(alpha = 0.4f)
                            )
                    )
                }
                // 底部星期标签（单行）
                Text(
                    day.label,
                    color = if (day.isToday) Theme.primary else Theme.textSecondary,
                    fontSize = 10.sp,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * The two cards each take weight 1f, so they split the row evenly. The left card shows the week
 * total through formatMinutes, and the right card shows the change against the previous week.
 */
@Composable
private fun WeekStatsCard(weekDuration: Int, weekChangePercent: Int) {
    // Zero counts as up, so an unchanged week shows the up arrow and the first tint with "0%".
    val isUp = weekChangePercent >= 0
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The same corner radius and padding as the selector and the chart keep these cards
        // visually aligned with them.
        Column(
            Modifier
                .weight(1f)
                .clip(RoundedCornerShape(Theme.radiusMedium))
                .background(Color.White)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text("本周收听总时长", color = Theme.textSecondary, fontSize = 11.sp)
            Text(
                formatMinutes(weekDuration),
                color = Theme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold
            )
        }
        Column(
            Modifier
                .weight(1f)
                .clip(RoundedCornerShape(Theme.radiusMedium))
                .background(Color.White)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text("同比上周", color = Theme.textSecondary, fontSize = 11.sp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The arrow and the percentage text use the same tint choice, so direction is
                // carried by both the icon and the color.
                Icon(
                    if (isUp) Icons.Filled.ArrowUpward else Icons.Filled.ArrowDownward,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = if (isUp) Color(0xFF34C759) else Color(0xFFFF3B30)
                )
                // abs drops the sign because the arrow already shows direction. A change of -25
                // renders as a down arrow followed by "25%".
                Text(
                    "${abs(weekChangePercent)}%",
                    color = if (isUp) Color(0xFF34C759) else Color(0xFFFF3B30),
                    fontSize = 18.sp, fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/// 本地已看动画列表（从 LocalChapterWatchStore 读）。
/// 每行整体可点击跳转（有 bookGuid 才能跳）。
@Composable
private fun LocalChaptersSection() {
    // 从本地 store 读 top 50，过滤 totalSeconds > 0
    val list = remember { LocalChapterWatchStore.top(50).filter { it.second.totalSeconds > 0 } }
    // The remembered list has no keys, so the store is read once when this section enters
    // composition. Pull-to-refresh and week changes do not re-read it.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Theme.radiusLarge))
            .background(Color.White)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "章节观看记录",
            color = Theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
        )
        // The empty state appears when the store returns nothing or every record has zero seconds.
        if (list.isEmpty()) {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("📚 还没有观看记录哦", color = Theme.textSecondary, fontSize = 13.sp)
                Text("去听读绘本吧～", color = Color.Gray, fontSize = 11.sp)
            }
        } else {
            // Each entry is a pair whose first element is ignored. Rows keep the order returned by
            // top(50).
            list.forEach { (_, r) ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // Rows with an empty bookGuid are still clickable but navigate nowhere.
                        if (r.bookGuid.isNotEmpty()) {
                            // 课程 → 课程详情；否则绘本详情
                            if (r.isCourse) {
                                // takeIf turns empty strings into null, so the course page
                                // receives no prefill instead of a blank title or cover.
                                Router.push(
                                    AppDestination.CourseDetail(
                                        courseGuid = r.bookGuid,
                                        prefillTitle = r.bookName.takeIf { it.isNotEmpty() },
                                        prefillCover = r.coverPic.takeIf { it.isNotEmpty() }
                                    )
                                )
                            } else {
                                // Book detail receives only the guid, with no title or cover
                                // prefill.
                                Router.push(AppDestination.BookDetail(r.bookGuid))
                            }
                        }
                    },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Without a cover URL, a plain box of the same 44dp size keeps every row's
                    // text column aligned.
                    if (r.coverPic.isNotEmpty()) {
                        AsyncImage(
                            model = r.coverPic, contentDescription = null,
                            modifier = Modifier
                                .size(44.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Box(
                            Modifier
                                .size(44.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFFEEEEEE))
                        )
                    }
                    // Weight 1f gives the text column all the width between the cover and the
                    // duration, which pushes the duration to the right edge.
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        // 章节名换行会让列表行高度乱抖；固定单行
                        Text(
                            r.chapterName.ifEmpty { "动画章节" },
                            color = Theme.textPrimary, fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1
                        )
                        // The book-name line is omitted when the name is empty, so such rows are
                        // one line shorter.
                        if (r.bookName.isNotEmpty()) {
                            Text(
                                r.bookName, color = Theme.textSecondary, fontSize = 11.sp,
                                maxLines = 1
                            )
                        }
                        // This tag is fixed text and is shown for every row, whether or not
                        // isCourse is set.
                        Text("🎧 视频课", color = Theme.primary, fontSize = 10.sp)
                    }
                    // Adding 59 before dividing rounds up to whole minutes. For example, 61
                    // seconds gives 2, 60 gives 1, and 1 gives 1.
                    val minByActual = (r.totalSeconds + 59) / 60
                    // The rounded minutes are converted back to seconds, with at least one minute,
                    // because formatMinutes takes seconds. A record of 61 seconds is passed as
                    // 120, and one of 30 seconds as 60.
                    val creditedSeconds = 60 * kotlin.math.max(1, minByActual)
                    Text(
                        formatMinutes(creditedSeconds),
                        color = Theme.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
