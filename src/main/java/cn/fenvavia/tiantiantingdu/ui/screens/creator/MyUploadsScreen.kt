/*
 * Renders the creator's upload-management screen, where a row of status tabs filters a list of
 * UploadItem by UploadStatus. Below the tabs it shows either an empty-state prompt or a lazy list
 * of cards. The selected tab is held as a remembered string that both the filter and the tab
 * styling read, so tapping a tab recomposes the screen with the matching subset. UploadRow draws
 * each card from an item's title, category, date and its status's label and color. The empty-state
 * button pushes AppDestination.CreateBook through Router.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.creator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.components.DetailTopBar
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/** 我的上传 / 稿件管理（按审核状态筛选），当前列表为空 */
@Composable
fun MyUploadsScreen() {
    // The selected label survives recomposition and starts at "全部", so the first frame shows every
    // item; a tab is highlighted only when this string equals its entry in tabs exactly.
    var state by remember { mutableStateOf("全部") }
    // The order here sets the left-to-right tab order, and the first entry is also the show-all
    // case of the filter below.
    val tabs = listOf("全部", "审核中", "已通过", "未通过")
    val uploads: List<UploadItem> = remember { emptyList() }   // 占位：暂无上传稿件
    // Each status tab keeps only items with the matching UploadStatus, while "全部" or any unmatched
    // string falls to else and returns the list unchanged. For example, "已通过" over Pending,
    // Approved and Approved items yields the two Approved ones. This is recomputed on every
    // recomposition rather than remembered.
    val filtered = when (state) {
        "审核中" -> uploads.filter { it.status == UploadStatus.Pending }
        "已通过" -> uploads.filter { it.status == UploadStatus.Approved }
        "未通过" -> uploads.filter { it.status == UploadStatus.Rejected }
        else -> uploads
    }

    Column(Modifier.fillMaxSize().background(Theme.background)) {
        DetailTopBar("我的上传")

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            tabs.forEach { tab ->
                val on = state == tab
                // The clickable sits on the whole column, so tapping either the label or the
                // indicator below it selects the tab.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.clickable { state = tab },
                ) {
                    Text(
                        tab,
                        color = if (on) Theme.textPrimary else Theme.textSecondary,
                        fontSize = 14.sp,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    Spacer(Modifier.height(4.dp))
                    // The indicator is always 24 by 3 dp and only its color switches between
                    // accent and transparent, so changing the selection never shifts the tab
                    // layout.
                    Box(
                        Modifier
                            .width(24.dp)
                            .height(3.dp)
                            .clip(RoundedCornerShape(1.5.dp))
                            .background(if (on) Theme.accent else Color.Transparent),
                    )
                }
            }
        }

        HorizontalDivider(color = Theme.separator)

        // The check runs on the filtered list, so a tab with no matching items shows this prompt
        // and the create button even when other tabs have items.
        if (filtered.isEmpty()) {
            Column(
                Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Icon(Icons.Filled.Inbox, null, tint = Theme.textTertiary.copy(alpha = 0.5f), modifier = Modifier.size(50.dp))
                Spacer(Modifier.height(16.dp))
                Text("还没有上传内容", color = Theme.textTertiary, fontSize = 13.sp)
                Spacer(Modifier.height(16.dp))
                // A 999 dp corner radius is larger than half the button's height, which rounds it
                // into a pill. Because padding comes after clickable, the padded area is tappable
                // as well.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Theme.brush(Theme.headerWarm))
                        .clickable { Router.push(AppDestination.CreateBook) }
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                ) { Text("立即创建", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            }
        } else {
            // The 100 dp bottom padding lets the last card scroll up clear of the bottom edge.
            LazyColumn(
                contentPadding = PaddingValues(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 100.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // No key is passed, so rows are tracked by their position in filtered.
                items(filtered) { item -> UploadRow(item) }
            }
        }
    }
}

/**
 * Draws one upload as a card: a 70 by 90 dp cover placeholder sits beside a text column of the
 * same height.
 */
@Composable
private fun UploadRow(item: UploadItem) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Theme.cardBackground)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .width(70.dp)
                .height(90.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Theme.fieldBackground),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.MenuBook, null, tint = Theme.textTertiary, modifier = Modifier.size(24.dp)) }

        // The fixed 90 dp height, together with the weighted Spacer, pins the date and status row
        // to the bottom, whether the title takes one line or two.
        Column(Modifier.weight(1f).height(90.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(item.title, color = Theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(item.category, color = Theme.textSecondary, fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weighting the date makes it fill the leftover width, which pushes the status
                // badge to the row's right end.
                Text(item.date, color = Theme.textTertiary, fontSize = 11.sp, modifier = Modifier.weight(1f))
                // The badge takes both its background color and its text from the item's status,
                // so each status brings its own look.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(item.status.color)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                ) { Text(item.status.label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}
