/*
 * Shows the saved-word book as a paged list backed by VocabularyViewModel flows. Four effects
 * drive it. Activation reloads from page 1. A scroll signal jumps to a remembered word and is then
 * consumed. Changes to the first visible item are reported as the position. Being near the end
 * requests the next page while more pages exist and nothing blocks it. The body shows a spinner, a
 * full-screen retry, an empty placeholder or the list with a status footer. A cover hides the list
 * during restore, and manage mode adds selection and a delete bar.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.vocabulary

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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * 生词本页：
 * - 分页加载收藏的单词，滚动到底部附近时加载下一页；可切换每页条数
 * - 记住上次浏览位置，重新进入时滚动回去
 * - 管理模式下可选择单词并删除
 */
@Composable
fun VocabularyScreen(isActive: Boolean = true) {
    // viewModel() scopes the model to the owner, so the list, selection and paging survive
    // recomposition and configuration changes.
    val vm: VocabularyViewModel = viewModel()
    val wordList by vm.wordList.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val isManaging by vm.isManaging.collectAsState()
    val selectedGuids by vm.selectedGuids.collectAsState()
    val hasMore by vm.hasMore.collectAsState()
    val loadError by vm.loadError.collectAsState()
    val pageSize by vm.pageSize.collectAsState()
    val scrollToGuid by vm.scrollToGuid.collectAsState()
    val isRestoring by vm.isRestoring.collectAsState()
    val listState = rememberLazyListState()

    // Each time the tab is selected the word book is read again from page 1.
    LaunchedEffect(isActive) { if (isActive) vm.loadWords(reset = true) }

    // Restore: scroll to the remembered word once the pages up to it are loaded.
    LaunchedEffect(scrollToGuid) {
        // A null signal means there is nothing to restore.
        val guid = scrollToGuid ?: return@LaunchedEffect
        // Only the loaded pages are searched. If the word is absent, no scroll happens, but the
        // signal is still consumed, so it is not tried again.
        val index = wordList.indexOfFirst { it.guid == guid }
        if (index >= 0) listState.scrollToItem(index)
        vm.consumeScrollSignal(guid)
    }

    // The first visible word is remembered as the position.
    LaunchedEffect(listState) {
        // The collector is created once, so it reads vm.wordList.value at each emission rather
        // than the captured wordList. An index past the words, such as the footer, records null.
        snapshotFlow { listState.firstVisibleItemIndex }.collect { index ->
            vm.rememberLastVisible(vm.wordList.value.getOrNull(index)?.guid)
        }
    }

    // Near the end of the list the next page is requested.
    val nearEnd by remember {
        // True when the last visible index is within 3 of the item count, footer included: with 20
        // words plus the footer (21 items), index 18 qualifies. An empty layout gives −1 ≥ −3,
        // which is why the load also requires words.
        derivedStateOf {
            val info = listState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: -1) >= info.totalItemsCount - 3
        }
    }
    // Keying on the list size makes the effect re-check after each page arrives, so a
    // still-visible end fetches again. Loading stops during a load, after an error (which needs a
    // retry) or when hasMore is false.
    LaunchedEffect(nearEnd, wordList.size, hasMore, isLoading, loadError) {
        if (nearEnd && wordList.isNotEmpty() && hasMore && !isLoading && loadError == null) vm.loadWords()
    }

    Column(Modifier.fillMaxSize().background(Theme.background).statusBarsPadding()) {
        // 导航栏：标题 + 管理/完成
        Box(Modifier.fillMaxWidth().height(44.dp)) {
            Text(
                "生词本", color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.align(Alignment.Center),
            )
            // The manage toggle is hidden when there are no words to manage.
            if (wordList.isNotEmpty()) {
                Text(
                    if (isManaging) "完成" else "管理",
                    color = Theme.primary, fontSize = 14.sp,
                    modifier = Modifier.align(Alignment.CenterEnd)
                        .clickable { vm.toggleManaging() }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
        }

        // 每页条数（管理模式下不可切换）
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("每页", color = Theme.textSecondary, fontSize = 13.sp)
            // Page-size chips are disabled in manage mode so the list is not reloaded under a
            // selection.
            VocabularyPagingPolicy.allowedPageSizes.forEach { size ->
                val selected = size == pageSize
                Text(
                    "$size",
                    color = if (selected) Color.White else Theme.textSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.clip(RoundedCornerShape(Theme.radiusPill))
                        .background(if (selected) Theme.primary else Theme.fieldBackground)
                        .clickable(enabled = !isManaging) { vm.selectPageSize(size) }
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                )
            }
        }

        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Order matters: the empty-list spinner and error checks come before the empty
            // placeholder. Once words exist, loading and errors move into the footer.
            when {
                isLoading && wordList.isEmpty() -> CircularProgressIndicator(
                    color = Theme.primary, modifier = Modifier.align(Alignment.Center),
                )
                // The delegated property cannot be smart-cast, hence the fallback to an empty
                // string.
                loadError != null && wordList.isEmpty() -> ErrorRetry(loadError ?: "", Modifier.align(Alignment.Center)) {
                    vm.retryLoad()
                }
                wordList.isEmpty() -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        Icons.AutoMirrored.Outlined.MenuBook, contentDescription = null,
                        tint = Color(0xFFCCCCCC), modifier = Modifier.size(44.dp),
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("生词本还是空的，学习时收藏单词吧", color = Theme.textTertiary, fontSize = 14.sp)
                }
                else -> LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(wordList) { word ->
                        val guid = word.guid
                        WordRow(
                            word = word,
                            isManaging = isManaging,
                            isSelected = guid != null && guid in selectedGuids,
                            // Words without a guid cannot be selected.
                            onClick = { if (isManaging && guid != null) vm.toggleSelect(guid) },
                        )
                    }
                    // In the footer, a load in progress takes priority over an error, and an error
                    // over the end marker; while more pages remain and all is idle, it stays
                    // blank.
                    item {
                        Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                            when {
                                isLoading -> CircularProgressIndicator(color = Theme.primary, modifier = Modifier.size(24.dp))
                                loadError != null -> ErrorRetry(loadError ?: "") { vm.retryLoad() }
                                !hasMore -> Text("没有更多了", color = Theme.textTertiary, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
            // While the remembered position is being restored the list is covered.
            if (isRestoring && wordList.isNotEmpty()) {
                // The opaque cover hides the list jumping during restore; it is drawn only once
                // words exist.
                Box(Modifier.fillMaxSize().background(Theme.background), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Theme.primary)
                }
            }
        }

        // 管理模式底栏：删除
        if (isManaging) {
            Row(
                Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("已选 ${selectedGuids.size} 个", color = Theme.textSecondary, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                // Delete is enabled only with at least one selected guid.
                val canDelete = selectedGuids.isNotEmpty()
                Box(
                    Modifier.clip(RoundedCornerShape(Theme.radiusPill))
                        .background(if (canDelete) Theme.danger else Color(0xFFCCCCCC))
                        .clickable(enabled = canDelete) { vm.deleteSelected() }
                        .padding(horizontal = 24.dp, vertical = 8.dp),
                ) {
                    Text("删除", color = Color.White, fontSize = 14.sp)
                }
            }
        }
    }
}

/** 单词行：管理模式下前置选择标记，单词 + 释义 */
@Composable
private fun WordRow(
    word: VocabWordModel,
    isManaging: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // Rows respond only in manage mode; outside it, taps do nothing.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(Theme.radiusMedium))
            .background(Theme.cardBackground)
            .clickable(enabled = isManaging) { onClick() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (isManaging) {
            Icon(
                imageVector = if (isSelected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                contentDescription = null,
                tint = if (isSelected) Theme.primary else Color.Gray,
                modifier = Modifier.size(20.dp),
            )
        }
        // A missing detail shows empty name and translation texts.
        val detail = word.book_unit_word_detail
        Text(
            detail?.name ?: "", color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The translation takes the remaining width, so a long translation is truncated before the
        // name is.
        Text(
            detail?.translation ?: "", color = Theme.textSecondary, fontSize = 13.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun ErrorRetry(message: String, modifier: Modifier = Modifier, onRetry: () -> Unit) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, fontSize = 13.sp, color = Theme.textSecondary)
        Spacer(Modifier.height(8.dp))
        Box(
            Modifier.clip(RoundedCornerShape(99.dp)).background(Theme.primary)
                .clickable { onRetry() }
                .padding(horizontal = 24.dp, vertical = 8.dp),
        ) {
            Text("重试", color = Color.White, fontSize = 13.sp)
        }
    }
}
