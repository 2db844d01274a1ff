/*
 * Shows the signed-in user's follow-read dubbing works as a paged list, with tabs that filter it,
 * an edit mode for deleting works, and an appeal dialog for works that failed audit. The screen
 * keeps all paging and list state in remembered MutableState holders and passes them to the
 * top-level suspend function loadData, which fetches one page at a time, merges it into the list
 * and decides whether more pages remain. The isLoading and reloadRequested flags keep loads from
 * running in parallel: a reset that arrives during a load is queued and run when that load ends.
 * reloadFromFirstPage waits for any running load and then restarts from page one, which the delete
 * flow uses. WorkItem and StatusTag draw each row and its status badge from the status,
 * e_audit_status and is_public fields.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.BookCoverCache
import cn.fenvavia.tiantiantingdu.data.FollowReadApi
import cn.fenvavia.tiantiantingdu.data.FullPaginationPolicy
import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * 我的跟读配音页面
 * Tab 切换 + 列表 + 删除 + 申诉 + 滚动分页加载
 */
@Composable
fun MyFollowWorksScreen() {
    // Coroutines for retry taps, deletes and appeals start in this scope, so they are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Holds every work merged from all pages loaded so far, with no two entries sharing a guid;
    // the tab views are filtered from it and never fetched separately.
    val allWorks = remember { mutableStateOf(listOf<ShowcaseWork>()) }
    val selectedTab = remember { mutableStateOf(WorksTab.All) }
    val isLoading = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val isEditing = remember { mutableStateOf(false) }
    val isDeleting = remember { mutableStateOf(false) }
    // A non-null value opens the delete dialog for that guid, and a non-null work below opens the
    // appeal dialog.
    val pendingDeleteGuid = remember { mutableStateOf<String?>(null) }
    val pendingAppealWork = remember { mutableStateOf<ShowcaseWork?>(null) }
    val appealReason = remember { mutableStateOf("") }
    val isSubmittingAppeal = remember { mutableStateOf(false) }
    // Set when a reset load is asked for while another load is running; loadData checks it after
    // each pass and runs again from page one.
    val reloadRequested = remember { mutableStateOf(false) }

    // 分页状态
    val pageSize = 20
    // Page numbers start at 1, and this moves forward only after a page that did not end paging.
    val nextPageIndex = remember { mutableStateOf(1) }
    val noMore = remember { mutableStateOf(false) }
    // Counts raw rows returned by the server, including duplicates and deleted works, so it can
    // exceed the list size: two full pages give 40 even if only 38 rows are shown.
    val fetchedCount = remember { mutableStateOf(0) }
    val expectedTotal = remember { mutableStateOf<Int?>(null) }
    // Guids seen across the pages of the current run; a reset clears it.
    val seenPageGuids = remember { mutableStateOf(setOf<String>()) }
    // Guids deleted on this screen; a reset keeps them, so a reloaded page that still returns a
    // deleted work does not show it again.
    val deletedGuids = remember { mutableStateOf(setOf<String>()) }

    val tabs = WorksTab.entries

    // 首次加载
    LaunchedEffect(Unit) {
        loadData(pageSize, isLoading, reloadRequested, nextPageIndex, noMore, fetchedCount, expectedTotal, seenPageGuids, allWorks, loadError, deletedGuids, reset = true)
    }

    // 过滤
    val filtered = remember(allWorks.value, selectedTab.value) {
        // Published needs public, status 2 and audit 1 together; Unpublished is any other status-2
        // work, such as a public one with audit 0; Syncing is status 1. A status-3 work shows only
        // under All.
        when (selectedTab.value) {
            WorksTab.Published -> allWorks.value.filter { it.is_public == true && it.status == 2 && it.e_audit_status == 1 }
            WorksTab.Unpublished -> allWorks.value.filter { !(it.is_public == true && it.status == 2 && it.e_audit_status == 1) && it.status == 2 }
            WorksTab.Syncing -> allWorks.value.filter { it.status == 1 }
            WorksTab.All -> allWorks.value
        }
    }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        // NavBar
        Row(Modifier.fillMaxWidth().statusBarsPadding().height(44.dp).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, tint = Color(0xFF1A1A1A), modifier = Modifier.size(28.dp).clickable { Router.pop() })
            Text("我的跟读配音", color = Color(0xFF1A1A1A), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
            Text(if (isEditing.value) "完成" else "编辑", color = if (isEditing.value) Color(0xFF1890FF) else Color(0xFF333333), fontSize = 14.sp, modifier = Modifier.clickable { isEditing.value = !isEditing.value })
        }

        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFF0F0F0))

        // Tab 分段
        Row(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            tabs.forEach { tab ->
                Text(tab.label,
                    color = if (selectedTab.value == tab) Color(0xFF1890FF) else Color(0xFF999999),
                    fontSize = 14.sp,
                    fontWeight = if (selectedTab.value == tab) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier.clickable { selectedTab.value = tab }.padding(horizontal = 12.dp))
            }
        }

        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFF0F0F0))

        // 列表
        if (isLoading.value && allWorks.value.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Theme.primary)
            }
        } else if (loadError.value != null && filtered.isEmpty()) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(loadError.value ?: "作品加载失败，请重试", fontSize = 13.sp, color = Theme.textSecondary)
                TextButton(onClick = { scope.launch { loadData(pageSize, isLoading, reloadRequested, nextPageIndex, noMore, fetchedCount, expectedTotal, seenPageGuids, allWorks, loadError, deletedGuids, reset = true) } }) { Text("重试") }
            }
        } else if (filtered.isEmpty() && noMore.value && !isLoading.value) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(150.dp))
                Text("🎬", fontSize = 40.sp)
                Spacer(Modifier.height(12.dp))
                Text("暂无作品", fontSize = 15.sp, color = Color(0xFF666666))
                Spacer(Modifier.height(6.dp))
                Text("去视频跟读页面录制你的配音作品吧", fontSize = 12.sp, color = Color(0xFFBBBBBB))
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                // Each row reports delete and appeal by storing its guid or work in the pending
                // state, which opens the matching dialog below.
                items(filtered) { item ->
                    WorkItem(item, isEditing.value, onClick = WorkClickAction(item, isEditing), onDelete = { pendingDeleteGuid.value = item.guid }, onAppeal = { pendingAppealWork.value = item })
                }
                // 加载更多 / 加载失败
                if (loadError.value != null) {
                    item {
                        TextButton(onClick = { scope.launch { loadData(pageSize, isLoading, reloadRequested, nextPageIndex, noMore, fetchedCount, expectedTotal, seenPageGuids, allWorks, loadError, deletedGuids, reset = true) } }) { Text("重试") }
                    }
                } else if (!noMore.value) {
                    item {
                        // 滚动到底部时加载下一页
                        LaunchedEffect(allWorks.value.size, selectedTab.value) {
                            // A running load (a retry's reset) would drop this call, so it waits
                            // for that load to end.
                            while (isLoading.value) delay(50)
                            loadData(pageSize, isLoading, reloadRequested, nextPageIndex, noMore, fetchedCount, expectedTotal, seenPageGuids, allWorks, loadError, deletedGuids)
                        }
                        Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = Theme.primary)
                        }
                    }
                }
            }
        }
    }

    // 删除确认
    if (pendingDeleteGuid.value != null) {
        // The guid is read once, so the confirm handler still has it after the pending value is
        // cleared to close the dialog.
        val guid = pendingDeleteGuid.value!!
        AlertDialog(
            onDismissRequest = { pendingDeleteGuid.value = null },
            title = { Text("确认删除？", fontWeight = FontWeight.Bold) },
            text = { Text("删除后无法恢复") },
            confirmButton = {
                TextButton(enabled = !isDeleting.value, onClick = {
                    if (isDeleting.value) return@TextButton
                    pendingDeleteGuid.value = null
                    isDeleting.value = true
                    scope.launch {
                        // The guid is added to deletedGuids before the reload, so the reload's
                        // merge drops the work even if the server still lists it; the reload then
                        // rebuilds the counts and page index from the server's current list.
                        try {
                            FollowReadApi.deleteWork(guid)
                            deletedGuids.value = deletedGuids.value + guid
                            allWorks.value = allWorks.value.filter { it.guid != guid }
                            ToastManager.success("已删除")
                            reloadFromFirstPage(reloadRequested, isLoading, pageSize, nextPageIndex, noMore, fetchedCount, expectedTotal, seenPageGuids, allWorks, loadError, deletedGuids)
                        } catch (e: Exception) {
                            // Cancellation is rethrown so the coroutine stops without a toast, and
                            // the finally block still clears isDeleting.
                            if (e is CancellationException) throw e
                            ToastManager.error(e.message ?: "删除失败")
                        } finally { isDeleting.value = false }
                    }
                }) { Text(if (isDeleting.value) "删除中..." else "删除", color = Color(0xFFFF4D6D)) }
            },
            dismissButton = { TextButton(onClick = { pendingDeleteGuid.value = null }) { Text("取消") } }
        )
    }

    // 申诉弹窗
    if (pendingAppealWork.value != null) {
        // The work is captured for the dialog's lifetime; closing the dialog clears the state but
        // not this local value.
        val work = pendingAppealWork.value!!
        AlertDialog(
            onDismissRequest = { if (!isSubmittingAppeal.value) { pendingAppealWork.value = null; appealReason.value = "" } },
            title = { Text("申诉配音作品", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The audit reason line appears only when the server gave a non-blank reason.
                    work.audit_reason?.takeIf { it.isNotBlank() }?.let { reason ->
                        Text("审核原因：$reason", fontSize = 13.sp, color = Theme.textSecondary)
                    }
                    // take(500) cuts input at 500 UTF-16 characters as the user types, matching
                    // the limit in the label.
                    OutlinedTextField(
                        value = appealReason.value,
                        onValueChange = { appealReason.value = it.take(500) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isSubmittingAppeal.value,
                        label = { Text("请填写申诉理由（最多 500 字）") },
                        maxLines = 6,
                        minLines = 3
                    )
                }
            },
            confirmButton = {
                TextButton(enabled = !isSubmittingAppeal.value, onClick = {
                    if (isSubmittingAppeal.value) return@TextButton
                    val guid = work.guid ?: ""
                    val reason = appealReason.value
                    if (guid.isEmpty() || reason.isBlank()) {
                        // A work with no guid and an empty reason both end here with the same
                        // warning, and nothing is sent.
                        ToastManager.warning("请填写申诉理由")
                        return@TextButton
                    }
                    isSubmittingAppeal.value = true
                    scope.launch {
                        try {
                            // The dialog closes and the text clears only after a successful
                            // submit, so after a failure the typed reason stays for another try.
                            FollowReadApi.submitAppeal("follow_work", guid, reason)
                            pendingAppealWork.value = null
                            appealReason.value = ""
                            ToastManager.success("申诉已提交")
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                            ToastManager.error(e.message ?: "提交申诉失败")
                        } finally { isSubmittingAppeal.value = false }
                    }
                }) { Text(if (isSubmittingAppeal.value) "提交中..." else "提交", color = Theme.primary) }
            },
            dismissButton = { TextButton(enabled = !isSubmittingAppeal.value, onClick = { pendingAppealWork.value = null; appealReason.value = "" }) { Text("取消") } }
        )
    }
}

/** 分页加载作品列表；reset 时从第一页重新加载，加载中收到 reset 请求则在本轮结束后重载 */
internal suspend fun loadData(
    pageSize: Int,
    isLoading: MutableState<Boolean>,
    reloadRequested: MutableState<Boolean>,
    nextPageIndex: MutableState<Int>,
    noMore: MutableState<Boolean>,
    fetchedCount: MutableState<Int>,
    expectedTotal: MutableState<Int?>,
    seenPageGuids: MutableState<Set<String>>,
    allWorks: MutableState<List<ShowcaseWork>>,
    loadError: MutableState<String?>,
    deletedGuids: MutableState<Set<String>>,
    reset: Boolean = false,
) {
    // Only one load runs at a time: a plain call made during a load is dropped, while a reset call
    // sets the flag so the running loop repeats from page one.
    if (isLoading.value) {
        if (reset) reloadRequested.value = true
        return
    }
    var shouldReset = reset
    // One pass loads one page; the loop repeats only when a reset was asked for during the pass.
    do {
        if (shouldReset) {
            nextPageIndex.value = 1; noMore.value = false
            fetchedCount.value = 0; expectedTotal.value = null
            seenPageGuids.value = emptySet()
        }
        // Once paging has ended, a plain call does nothing until a reset reopens it.
        if (!shouldReset && noMore.value) return
        val fetchPage = nextPageIndex.value
        // On reset the merge starts from an empty list, but allWorks is replaced only after the
        // first page arrives, so the old rows stay visible during the reload.
        val expectedBaseline = if (shouldReset) emptyList() else allWorks.value
        val baseCount = if (shouldReset) 0 else fetchedCount.value
        isLoading.value = true
        loadError.value = null
        try {
            val resp = FollowReadApi.myWorks(fetchPage, pageSize)
            // A missing list is raised as an error and caught below, leaving the list, counters
            // and page index as they were.
            val newList = resp.list ?: error("作品列表数据异常，请重试")
            val seen = if (shouldReset) mutableSetOf() else seenPageGuids.value.toMutableSet()
            var freshUnique = 0
            for (w in newList) {
                // One row without a usable guid fails the whole page, since rows without guids
                // could not be deduplicated or deleted.
                val g = w.guid?.takeIf { it.isNotBlank() } ?: error("分页数据缺少有效标识，请重试")
                // freshUnique counts guids not seen on earlier pages: if page 2 returns 20 rows
                // and 5 were already on page 1, it is 15.
                if (seen.add(g)) freshUnique++
            }
            // 合并并过滤已删除
            val filtered = newList.filter { w ->
                val g = w.guid
                g == null || g !in deletedGuids.value
            }
            // distinctBy keeps the first copy, so a work already in the list wins over a repeat
            // from a later page.
            val merged = (expectedBaseline + filtered).distinctBy { it.guid }
            // Raw rows to date: a baseCount of 20 plus a full page of 20 gives 40.
            val fetchedTotal = baseCount + newList.size
            // The stop decision gets the page number, page size, raw and fresh counts, the running
            // raw total, the number of distinct guids, the previous expected total and the
            // server's reported total.
            val shouldStop = FullPaginationPolicy.shouldStop(
                fetchPage, pageSize, newList.size,
                freshUnique, fetchedTotal,
                seen.size, expectedTotal.value,
                resp.total,
            )
            // State is written only after a page succeeds, so a failed page leaves everything as
            // it was before the call.
            allWorks.value = merged; fetchedCount.value = fetchedTotal
            seenPageGuids.value = seen; expectedTotal.value = resp.total
            noMore.value = shouldStop
            // The page index stays put once paging ends, and a reset sets it back to 1.
            if (!shouldStop) nextPageIndex.value = fetchPage + 1
        } catch (e: Exception) {
            // Cancellation skips the error message and is rethrown, but the finally block still
            // clears isLoading.
            if (e is CancellationException) throw e
            loadError.value = e.message ?: "作品加载失败，请重试"
            ToastManager.error(loadError.value ?: "作品加载失败，请重试")
        } finally { isLoading.value = false }
        // Reading and clearing the flag here means each queued reset causes one extra pass: a
        // retry tapped while page 3 loads lets page 3 finish, then the loop starts again at page
        // 1.
        shouldReset = reloadRequested.value
        reloadRequested.value = false
    } while (shouldReset)
}

/** 等待当前加载结束后从第一页重新加载 */
private suspend fun reloadFromFirstPage(
    reloadRequested: MutableState<Boolean>, isLoading: MutableState<Boolean>,
    pageSize: Int, nextPageIndex: MutableState<Int>, noMore: MutableState<Boolean>,
    fetchedCount: MutableState<Int>, expectedTotal: MutableState<Int?>,
    seenPageGuids: MutableState<Set<String>>, allWorks: MutableState<List<ShowcaseWork>>,
    loadError: MutableState<String?>, deletedGuids: MutableState<Set<String>>,
) {
    // The flag is set before waiting so a load already running restarts by itself; its loop clears
    // the flag, and the check below then returns to avoid a second reset.
    reloadRequested.value = true
    // No suspension point falls between loadData's finally and the next pass setting isLoading
    // again, so this wait cannot slip in between two passes of the same loop.
    while (isLoading.value) delay(50)
    if (!reloadRequested.value) return
    reloadRequested.value = false
    loadData(pageSize, isLoading, reloadRequested, nextPageIndex, noMore, fetchedCount, expectedTotal, seenPageGuids, allWorks, loadError, deletedGuids, reset = true)
}

@Composable
private fun WorkItem(item: ShowcaseWork, isEditing: Boolean, onClick: () -> Unit, onDelete: () -> Unit, onAppeal: () -> Unit) {
    Column(Modifier) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(60.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFFF0F0F0))) {
                // 预热封面
                LaunchedEffect(item.fk_book__guid) {
                    BookCoverCache.resolve(item.fk_book__guid)
                }
                // The work's own cover_url is used when it is non-empty; otherwise the cover comes
                // from BookCoverCache for the work's book guid.
                AsyncImage(model = item.cover_url?.takeIf { it.isNotEmpty() } ?: BookCoverCache.cover(item.fk_book__guid), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // Status 1 works get a dark overlay on the cover in addition to the status badge.
                if (item.status == 1) {
                    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
                        Text("合成中", color = Color.White, fontSize = 10.sp)
                    }
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A missing title falls back to a default, and the ".mp4" suffix is always added
                // to the shown name.
                Text((item.title ?: "配音作品") + ".mp4", color = Color(0xFF333333), fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(item.time_create ?: "", color = Color(0xFF999999), fontSize = 12.sp)
                StatusTag(item)
                // The appeal link is shown only for audit status 2 or 3 and only outside edit
                // mode, so it does not sit next to the delete icon.
                if (!isEditing && (item.e_audit_status == 2 || item.e_audit_status == 3)) {
                    Text("申诉", color = Theme.primary, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onAppeal).padding(vertical = 2.dp))
                }
            }
            if (isEditing) {
                Icon(Icons.Filled.Close, null, tint = Color(0xFFF5222D), modifier = Modifier.size(30.dp).clickable(onClick = onDelete))
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFF5F5F5))
    }
}

@Composable
private fun StatusTag(item: ShowcaseWork) {
    // Order matters: status is checked before audit, so a status-1 work with audit 2 shows as
    // synthesizing. A work with a null status and audit 1 matches nothing and gets no badge,
    // because the branch ends the function before the Box.
    val (label, color, bg) = when {
        item.status == 1 -> Triple("合成中...", Color(0xFF1890FF), Color(0xFFE6F7FF))
        item.status == 3 -> Triple("合成失败", Color(0xFFF5222D), Color(0xFFFFF1F0))
        item.e_audit_status == 0 -> Triple("审核中", Color(0xFFD97706), Color(0xFFFFF7E6))
        item.e_audit_status == 2 -> Triple("审核未通过", Color(0xFFF5222D), Color(0xFFFFF1F0))
        item.e_audit_status == 3 -> Triple("已屏蔽", Color(0xFFC41D7F), Color(0xFFFFF0F6))
        item.e_audit_status == 1 && item.is_public == true && item.status == 2 -> Triple("已发布", Color(0xFF52C41A), Color(0xFFF6FFED))
        item.status == 2 -> Triple("未发布", Color(0xFF999999), Color(0xFFF5F5F5))
        else -> return
    }
    Box(Modifier.clip(RoundedCornerShape(3.dp)).background(bg).padding(horizontal = 6.dp, vertical = 1.dp)) {
        Text(label, color = color, fontSize = 11.sp)
    }
}
