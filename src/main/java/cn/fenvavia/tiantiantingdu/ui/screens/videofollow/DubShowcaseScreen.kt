/*
 * Shows a ranked, paged list of dubbing works from DubShowcaseViewModel. A today/week/month filter
 * sits above the list, and a custom back bar sits above that. The screen collects the view model's
 * state and calls loadFirst on entry. A snapshotFlow watches the list's scroll position and calls
 * loadMore near the end. Filter chips report their key through changeTimeFilter. Each row opens a
 * detail destination through Router or calls toggleLike, using the work's guid. The order of the
 * `when` branches decides whether the screen shows a full-screen spinner, an empty message or the
 * list.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork

import coil.compose.AsyncImage


@Composable
fun DubShowcaseScreen(model: DubShowcaseViewModel = viewModel()) {
    // collectAsState with no initial value reads the StateFlow's current value, and each new
    // emission recomposes the screen.
    val state by model.state.collectAsState()
    // The LazyColumn and snapshotLoadMore must share this one remembered instance, or the scroll
    // watcher would observe a list that is never shown.
    val listState = rememberLazyListState()

    // The Unit key runs this once each time the screen enters composition. The loadedOnce check
    // skips a reload when the view model survives a return to this screen.
    LaunchedEffect(Unit) { if (!state.loadedOnce) model.loadFirst() }

    // 无限滚动
    LaunchedEffect(listState) {
        // The collect inside never finishes by itself. It is cancelled only when the screen leaves
        // composition or listState changes, so the watcher lives as long as the list.
        snapshotLoadMore(listState) { model.loadMore() }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFEEF2FF), Color(0xFFF5F7FA), Color.White)))
    ) {
        // 自定义导航栏
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(44.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back arrow has no content description. Tapping it pops the current destination
            // through Router.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                null,
                Modifier
                    .size(28.dp)
                    .clickable { Router.pop() },
                tint = Color(0xFF1A1A1A)
            )
            // weight(1f) lets the title take all space between the arrow and the spacer.
            Text(
                "配音广场",
                Modifier.weight(1f),
                color = Color(0xFF1A1A1A),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // This spacer matches the arrow's 28.dp width, so the title stays centred on the
            // screen rather than in the leftover space.
            Spacer(Modifier.size(28.dp))
        }

        // 时间筛选
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pair maps a filter key sent to the view model to the label shown. A chip counts
            // as selected when its key equals state.timeFilter.
            listOf("today" to "今日", "week" to "本周", "month" to "本月").forEach { (key, label) ->
                val selected = state.timeFilter == key
                // clip comes before background and clickable, so both the fill and the touch
                // ripple follow the rounded shape. Padding comes after clickable, so the padded
                // area is also tappable.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(23.dp))
                        .background(if (selected) Color(0xFF50A0F9) else Color(0xFFECECEC))
                        .clickable { model.changeTimeFilter(key) }
                        .padding(horizontal = 20.dp, vertical = 7.dp)
                ) {
                    Text(
                        label,
                        color = if (selected) Color.White else Color(0xFF666666),
                        fontSize = 12.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
                    )
                }
            }
        }

        // 内容
        when {
            // The spinner is full-screen only while nothing is listed yet. With an empty list that
            // is neither loading nor loaded once, control falls to the else branch and an empty
            // LazyColumn is shown.
            state.list.isEmpty() && state.isLoading -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator(color = Color(0xFF50A0F9)) }
            // This branch is reached only when the list is empty, not loading and a load has
            // already finished.
            state.list.isEmpty() && state.loadedOnce -> Column(
                Modifier
                    .fillMaxSize()
                    .padding(top = 100.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("暂无配音作品", color = Color(0xFF666666), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("快去录制并发布你的作品吧！", color = Color(0xFFBBBBBB), fontSize = 12.sp)
            }
            else -> LazyColumn(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp), state = listState
            ) {
                // guid is the item key, and LazyColumn requires keys to be unique within the list.
                // A null guid falls back to the row index, and tapping or liking such a row does nothing.
                itemsIndexed(state.list, key = { i, it -> it.guid ?: i }) { idx, row ->
                    WorkRow(
                        idx,
                        row,
                        onClick = { Router.push(AppDestination.FollowWorkDetail(row.guid ?: return@WorkRow)) },
                        onLikeClick = { model.toggleLike(row.guid ?: return@WorkRow) })
                }
                // The footer spinner is an extra lazy item, so totalItemsCount in snapshotLoadMore
                // includes it while a page is loading.
                if (state.isLoading && state.list.isNotEmpty()) item {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) { CircularProgressIndicator(strokeWidth = 2.dp, color = Color(0xFF394669)) }
                }
            }
        }
    }
}

/**
 * rank is the zero-based list index, and row supplies every displayed field. The click handlers
 * come from the caller, so this row never touches the view model itself.
 */
@Composable
private fun WorkRow(rank: Int, row: ShowcaseWork, onClick: () -> Unit, onLikeClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .background(Color.White)
            .padding(horizontal = 8.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The index is shown one-based, so idx 0 renders as "1".
        Text(
            "${rank + 1}",
            modifier = Modifier.width(20.dp),
            color = Color(0xFF999999),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        // An empty avatar string is turned into null, so it is treated the same as a missing
        // avatar. The grey circle background sits behind the image.
        AsyncImage(
            model = row.author_avatar?.takeIf { it.isNotEmpty() },
            contentDescription = null,
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(Color(0xFFEEEEEE))
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // A null author name falls back to an anonymous label. The single line is ellipsized.
            Text(
                row.author_name ?: "匿名用户",
                color = Color(0xFF333333),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The subtitle uses title when it is non-empty, otherwise book_name, otherwise a
            // default label. With title "" and book_name null the default label appears. An empty
            // book_name is shown as-is.
            Text(
                row.title?.takeIf { it.isNotEmpty() } ?: row.book_name ?: "配音作品",
                color = Color(0xFF999999),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // 点赞按钮
        Row(
            Modifier
                .clip(RoundedCornerShape(50.dp))
                .background(Color(0x1A1592FF))
                .clickable { onLikeClick() }
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The filled red heart and red text mark a liked work; the outlined blue heart marks
            // one that is not liked.
            Icon(
                if (row.is_liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                null,
                Modifier.size(12.dp),
                tint = if (row.is_liked) Color(0xFFF5222D) else Color(0xFF1592FF)
            )
            // A positive count is shown as a number, so 5 gives "5". A null, zero or negative
            // count shows the like label instead.
            Text(
                if ((row.like_count ?: 0) > 0) "${row.like_count}" else "点赞",
                color = if (row.is_liked) Color(0xFFF5222D) else Color(0xFF1592FF),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
    // The divider is emitted after the Row inside the same lazy item, so it lies outside the
    // clickable area.
    Box(
        Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(Color(0xFFF0F0F0))
    )
}

// Calls onLoadMore once the last visible item is within 3 of the end of the list.
private suspend fun snapshotLoadMore(listState: LazyListState, onLoadMore: () -> Unit) {
    // Reading layoutInfo inside snapshotFlow makes the flow emit a new pair only when the pair
    // actually changes, not on every scroll frame.
    snapshotFlow {
        val info = listState.layoutInfo
        val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: 0
        // With no visible items, the index defaults to 0. With 20 items and index 17 visible, 17
        // >= 17 fires. A list of two items gives 2 - 3 = -1, so any position fires at once. A
        // total of 0 never fires.
        lastVisible to info.totalItemsCount
    }.collect { (last, total) ->
        if (total > 0 && last >= total - 3) onLoadMore()
    }
}
