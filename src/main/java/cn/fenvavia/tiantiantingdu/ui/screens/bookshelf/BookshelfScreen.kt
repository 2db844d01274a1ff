/*
 * Shows the favourites shelf from BookshelfViewModel flows: a book list, a loading flag, manage
 * mode and the selected guids. Switching tabs either reloads the books or leaves manage mode. The
 * body shows a spinner, an empty hint or the list, and rows come from BookRowItemContent, which
 * receives the list, the view model and the two State objects. In manage mode a bottom bar offers
 * select all and delete. Both act through the view model, whose flows then recompose this screen.
 * BookRow draws one card, and SelectMark draws the selection circle shared by rows and the
 * select-all control.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookshelf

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.data.model.BookItemModel
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

import coil.compose.AsyncImage

/**
 * 书架（收藏）页：
 * - 每次切到本 Tab 时重新拉取书架
 * - 点击书籍进入详情；管理模式下点击为选择，可全选、删除
 */
@Composable
fun BookshelfScreen(state: AppState) {
    // `viewModel()` scopes the model to the nearest ViewModelStoreOwner, so the list and selection
    // outlive recomposition.
    val vm: BookshelfViewModel = viewModel()
    val selectedTab by state.selectedTab.collectAsState()
    val bookList by vm.bookList.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    // Kept as State objects: the row content reads them when it composes and the click action
    // reads manage mode when clicked.
    val isManagingState = vm.isManaging.collectAsState()
    val selectedGuidsState = vm.selectedGuids.collectAsState()
    val isManaging = isManagingState.value
    val selectedGuids = selectedGuidsState.value

    // Reloaded on each visit, so a book added from its detail shows up; leaving the tab ends
    // manage mode.
    LaunchedEffect(selectedTab) {
        // Runs again each time `selectedTab` changes, not only on first composition.
        if (selectedTab == AppState.Tab.Bookshelf) vm.loadBooks() else vm.exitManaging()
    }

    Column(Modifier.fillMaxSize().background(Theme.background).statusBarsPadding()) {
        // 导航栏：标题 + 管理/完成
        Box(Modifier.fillMaxWidth().height(44.dp)) {
            Text(
                "收藏", color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.align(Alignment.Center),
            )
            // The manage toggle is hidden when the shelf is empty, so manage mode cannot be
            // entered with nothing to select.
            if (bookList.isNotEmpty()) {
                Text(
                    if (isManaging) "完成" else "管理",
                    color = Theme.primary, fontSize = 14.sp,
                    modifier = Modifier.align(Alignment.CenterEnd)
                        .clickable { vm.toggleManaging() }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
        }

        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Order matters. The spinner shows only while loading with nothing to show, so a
            // reload of a non-empty shelf keeps the old list visible. An empty list after loading
            // shows the hint.
            when {
                isLoading && bookList.isEmpty() -> CircularProgressIndicator(
                    color = Theme.primary, modifier = Modifier.align(Alignment.Center),
                )
                bookList.isEmpty() -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        Icons.AutoMirrored.Outlined.LibraryBooks, contentDescription = null,
                        tint = Color(0xFFCCCCCC), modifier = Modifier.size(44.dp),
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("书架空空如也，去阅读页添加吧", color = Theme.textTertiary, fontSize = 14.sp)
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Items are addressed by their index into `bookList`. No key is passed to
                    // `items`, so rows are identified by position.
                    val rowContent = BookRowItemContent(bookList, isManagingState, vm, selectedGuidsState)
                    items(
                        count = bookList.size,
                        contentType = ItemContentTypeAt(DefaultItemKey(), bookList),
                    ) { index -> rowContent(this, index) }
                }
            }
        }

        // 管理模式底栏：全选 + 删除
        if (isManaging) {
            // The bottom bar exists only in manage mode, and it takes space from the weighted list
            // above it.
            Row(
                Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Read from the view model on each recomposition of this bar. It switches the mark
                // and the text between select all and deselect all.
                val allSelected = vm.isAllSelected
                Row(
                    Modifier.clickable { vm.toggleSelectAll() },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    SelectMark(allSelected)
                    Text(if (allSelected) "取消全选" else "全选", color = Theme.textPrimary, fontSize = 14.sp)
                }
                Spacer(Modifier.weight(1f))
                // Delete is clickable only with at least one book selected. For example, with 0
                // selected the pill shows 删除(0) in grey and ignores taps.
                val canDelete = selectedGuids.isNotEmpty()
                Box(
                    Modifier.clip(RoundedCornerShape(Theme.radiusPill))
                        .background(if (canDelete) Theme.danger else Color(0xFFCCCCCC))
                        .clickable(enabled = canDelete) { vm.deleteSelected() }
                        .padding(horizontal = 24.dp, vertical = 8.dp),
                ) {
                    Text("删除(${selectedGuids.size})", color = Color.White, fontSize = 14.sp)
                }
            }
        }
    }
}

/** 书架中的一行：管理模式下前置选择标记，封面 + 书名 + 系列 + 讲数 */
@Composable
fun BookRow(
    book: BookItemModel,
    isManaging: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // The whole card is one click target. The caller's `onClick` decides whether a tap opens the
    // book or toggles its selection.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(Theme.radiusMedium))
            .background(Theme.cardBackground)
            .clickable { onClick() }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The mark is added only in manage mode, so the cover and text shift right when that mode
        // is entered.
        if (isManaging) SelectMark(isSelected)
        // An empty cover URL is passed to Coil as null rather than as an empty string. The 60×87
        // box still shows its fieldBackground.
        AsyncImage(
            model = book.coverURL.takeIf { it.isNotEmpty() },
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.width(60.dp).height(87.dp).clip(RoundedCornerShape(8.dp)).background(Theme.fieldBackground),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A null title renders as empty text. Long titles wrap to two lines and then end in an
            // ellipsis.
            Text(
                book.title ?: "", color = Theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // The subtitle wins over the series name, and empty strings count as missing. For
            // example, subtitle "" with series "A" shows "A", and both empty hides the line.
            val subtitle = book.subtitle?.takeIf { it.isNotEmpty() } ?: book.seriesName?.takeIf { it.isNotEmpty() }
            if (subtitle != null) {
                Text(subtitle, color = Theme.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Only a positive count is shown.
            val total = book.totalChaptersOrLessons?.takeIf { it > 0 }
            if (total != null) {
                // For example, 12 renders as 共12讲.
                Text("共${total}讲", color = Theme.textTertiary, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Selected shows a filled check tinted with the primary colour; unselected shows a grey empty
 * circle, both 20dp.
 */
@Composable
private fun SelectMark(selected: Boolean) {
    Icon(
        imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
        contentDescription = null,
        tint = if (selected) Theme.primary else Color.Gray,
        modifier = Modifier.size(20.dp),
    )
}
