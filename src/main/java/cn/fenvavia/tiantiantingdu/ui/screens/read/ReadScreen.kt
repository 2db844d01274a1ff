/*
 * Builds the reading screen: a scrollable top tab bar, an optional secondary category bar, search
 * and shortcut rows on the Recommend tab only, and a content area that picks one composable per
 * tab, with horizontal swipes stepping through categories or tabs. State comes from flows on
 * ReadViewModel, AppState and SessionManager, so any change recomposes the screen. While the Read
 * tab is selected, an effect refreshes book types whenever entitlements or the pending target tab
 * change, bumps a local generation counter handed to the grid tabs, and then consumes any pending
 * target tab. Private helpers resolve the current tab's categories from the book types by a fixed
 * name, clamp the stored secondary index, and pick that category's guid.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.fenvavia.tiantiantingdu.R
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.model.BookCategoryModel
import cn.fenvavia.tiantiantingdu.data.model.BookTypeModel
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.profile.ContactQRDialog
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import kotlin.math.abs
import kotlin.ranges.coerceIn

/**
 * Both view models default to the Compose viewModel() instances of the current owner, so the
 * AppState shared with other screens is passed in or resolved the same way.
 */
@Composable
fun ReadScreen(
    model: ReadViewModel = viewModel(),
    state: AppState = viewModel()
) {
    val currentTabType by model.currentTabType.collectAsState()
    val bookTypes by model.bookTypes.collectAsState()
    val secondaryIndexByTab by model.secondaryIndexMap.collectAsState()
    val roles by SessionManager.roles.collectAsState()
    val appFeatures by SessionManager.appFeatures.collectAsState()
    val entitlementsRevision by SessionManager.entitlementsRevision.collectAsState()
    val pendingTargetTab by state.pendingTargetReadTab.collectAsState()
    val selectedTab by state.selectedTab.collectAsState()
    // Remembered counter that rises by one after each successful book-type refresh; it goes to
    // BookGridTab as contentRevision so grids can tell a refresh from a category change, and it
    // starts again at 0 if ReadScreen leaves composition.
    var contentRefreshGeneration by remember { mutableStateOf(0L) }
    var showContactQr by remember { mutableStateOf(false) }

    // Reruns when any of the three keys changes, but does nothing unless the Read tab is selected;
    // if refreshBookTypes returns false the effect stops before touching the counter, so a pending
    // target tab is left for a later run.
    LaunchedEffect(selectedTab, entitlementsRevision, pendingTargetTab) {
        if (selectedTab != AppState.Tab.Read) return@LaunchedEffect
        if (!model.refreshBookTypes()) return@LaunchedEffect
        contentRefreshGeneration += 1L
        // These run after the refresh because new book types can hide the current tab or shrink a
        // category list; the allowed set is built afterwards so it reflects the refreshed visible
        // tabs.
        model.ensureCurrentTabVisible()
        model.normalizeSecondaryIndexes()
        val allowed = model.visibleTabs().map { it.type.raw }.toSet()
        // consumePendingTargetReadTab receives the raw values of visible tabs and yields null when
        // nothing applies, ending the effect; a returned raw value with no matching TabType is
        // ignored.
        val target = state.consumePendingTargetReadTab(allowed) ?: return@LaunchedEffect
        ReadViewModel.TabType.values().firstOrNull { it.raw == target }?.let(model::setTab)
    }

    // Keyed on sizes only, so a change to roles or book types that keeps the same count does not
    // rerun this check.
    LaunchedEffect(roles.size, bookTypes.size) {
        model.ensureCurrentTabVisible()
    }

    // Read straight from the model on each recomposition rather than from a collected flow; it
    // refreshes only when something collected above changes.
    val visibleTabs = model.visibleTabs()

    // Both values are derived from collected state with clamping; for example a stored index of 7
    // with 3 categories gives index 2 and the third category's guid.
    val selectedSecondaryIndex = secondaryIndexFor(currentTabType, bookTypes, secondaryIndexByTab)
    val selectedCategoryId = categoryGuidFor(currentTabType, bookTypes, secondaryIndexByTab)
    val tabSelectionTick by model.tabSelectionTick.collectAsState()
    // Captured as plain values so they can serve as pointerInput keys and be read inside the
    // gesture callbacks.
    val hasSecondaryTabs = model.showSecondaryTabs()
    val secondaryCount = model.currentSecondaryTabs().size

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.background)
            .statusBarsPadding()
    ) {
        TopTabBar(
            tabs = visibleTabs,
            type = currentTabType,
            onSelect = { model.setTab(it) }
        )

        // Calls showSecondaryTabs again instead of reusing hasSecondaryTabs; both come from the
        // same model state in this recomposition.
        if (model.showSecondaryTabs()) {
            SecondaryTabBar(
                type = currentTabType,
                tabs = model.currentSecondaryTabs(),
                selectedIndex = selectedSecondaryIndex,
                onSelect = { model.setSecondaryIndex(currentTabType, it) }
            )
        }

        if (currentTabType == ReadViewModel.TabType.Recommend) {
            SearchToolsRow(onCustomerService = {
                showContactQr = true
            })
            // The exchange shortcut switches to the Profile tab first and then flags a pending
            // redemption for that screen to act on.
            ShortcutActionsRow(
                model = model,
                showExchangeAction = appFeatures.showActivationCode,
                onGoExchangeCenter = {
                    state.selectTab(AppState.Tab.Profile)
                    state.setPendingRedemption(true)
                }
            )
        }

        // The keys restart the gesture detector whenever the tab, visible tabs, category count or
        // selected index change; without them the callbacks would keep stale captured values and
        // step from an old index.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(currentTabType, visibleTabs, hasSecondaryTabs, secondaryCount, selectedSecondaryIndex) {
                    // The 50dp threshold is turned into pixels for the current density, since drag
                    // amounts arrive in pixels.
                    val swipeThreshold = 50.dp.toPx()
                    var totalDrag = 0f
                    var totalVerticalDrag = 0f
                    // Totals reset on every drag start; vertical movement is summed from
                    // positionChange so a diagonal drag counts as horizontal only when its
                    // horizontal total is larger.
                    detectHorizontalDragGestures(
                        onDragStart = {
                            totalDrag = 0f
                            totalVerticalDrag = 0f
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            totalDrag += dragAmount
                            totalVerticalDrag += change.positionChange().y
                        },
                        onDragEnd = {
                            // A mostly horizontal swipe past the threshold switches the secondary tab if there
                            // are any, otherwise the top-level tab.
                            if (abs(totalDrag) > abs(totalVerticalDrag) && abs(totalDrag) > swipeThreshold) {
                                // A negative total (finger moving left) selects the next category
                                // and a positive one the previous; at either end nothing happens,
                                // so with 3 categories at index 2 a left swipe changes nothing.
                                if (hasSecondaryTabs && secondaryCount > 0) {
                                    if (totalDrag < 0 && selectedSecondaryIndex + 1 < secondaryCount) {
                                        model.setSecondaryIndex(currentTabType, selectedSecondaryIndex + 1)
                                    } else if (totalDrag > 0 && selectedSecondaryIndex > 0) {
                                        model.setSecondaryIndex(currentTabType, selectedSecondaryIndex - 1)
                                    }
                                } else {
                                    // With no categories the swipe steps through visible top-level
                                    // tabs; indexOfFirst gives -1 when the current tab is not
                                    // among them, and then the swipe is ignored.
                                    val currentIndex = visibleTabs.indexOfFirst { it.type == currentTabType }
                                    if (currentIndex >= 0) {
                                        if (totalDrag < 0 && currentIndex + 1 < visibleTabs.size) {
                                            model.setTab(visibleTabs[currentIndex + 1].type)
                                        } else if (totalDrag > 0 && currentIndex > 0) {
                                            model.setTab(visibleTabs[currentIndex - 1].type)
                                        }
                                    }
                                }
                            }
                        }
                    )
                }
        ) {
            // Recommend and Word have their own composables; the other four types share
            // BookGridTab and differ only in empty text, with an empty-string category guid when
            // the tab has no categories.
            when (currentTabType) {
                ReadViewModel.TabType.Recommend -> RecommendTab()
                ReadViewModel.TabType.Word -> WordTab()
                ReadViewModel.TabType.ListenRead -> BookGridTab(
                    tabType = currentTabType,
                    categoryGuid = selectedCategoryId,
                    emptyText = "暂无数据",
                    contentRevision = contentRefreshGeneration,
                    categoryRevision = tabSelectionTick
                )
                ReadViewModel.TabType.Animation -> BookGridTab(
                    tabType = currentTabType,
                    categoryGuid = selectedCategoryId,
                    emptyText = "暂无动画数据，请先导入",
                    contentRevision = contentRefreshGeneration,
                    categoryRevision = tabSelectionTick
                )
                ReadViewModel.TabType.Course -> BookGridTab(
                    tabType = currentTabType,
                    categoryGuid = selectedCategoryId,
                    emptyText = "暂无课程数据",
                    contentRevision = contentRefreshGeneration,
                    categoryRevision = tabSelectionTick
                )
                ReadViewModel.TabType.Gift -> BookGridTab(
                    tabType = currentTabType,
                    categoryGuid = selectedCategoryId,
                    emptyText = "暂无赠送内容",
                    contentRevision = contentRefreshGeneration,
                    categoryRevision = tabSelectionTick
                )
            }
        }
    }

    // The dialog sits outside the Column so it overlays the screen; the customer-service item
    // opens it and dismissing clears the flag.
    if (showContactQr) {
        ContactQRDialog(
            onDismiss = { showContactQr = false }
        )
    }
}

/**
 * Horizontally scrollable row where the selected tab gets darker bold text and a coloured
 * underline.
 */
@Composable
private fun TopTabBar(
    tabs: List<ReadViewModel.ReadTab>,
    type: ReadViewModel.TabType,
    onSelect: (ReadViewModel.TabType) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .heightIn(min = 42.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        tabs.forEach { tab ->
            val selected = tab.type == type
            // Remembered per loop position; passing indication = null removes the ripple on tap.
            val interaction = remember { MutableInteractionSource() }
            Column(
                modifier = Modifier.clickable(interactionSource = interaction, indication = null) {
                    onSelect(tab.type)
                },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // iconRes holds a key string resolved through tabIconRes; an unknown key
                    // yields 0 and the tab shows text only.
                    tab.iconRes?.let { resourceKey ->
                        val resId = tabIconRes(resourceKey)
                        if (resId != 0) {
                            Icon(
                                painter = painterResource(id = resId),
                                contentDescription = tab.title,
                                modifier = Modifier.size(18.dp),
                                tint = Color.Unspecified
                            )
                        }
                    }
                    Text(
                        text = tab.title,
                        color = if (selected) Theme.textPrimary else Theme.textSecondary,
                        fontSize = 18.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold
                    )
                }
                // Unselected tabs draw the same bar in transparent colour, so every tab keeps the
                // same height and the row does not shift when the selection moves.
                Box(
                    modifier = Modifier
                        .width(30.dp)
                        .height(3.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(if (selected) Color(0xFF53A0F8) else Color.Transparent)
                )
            }
        }
    }
}

/**
 * Fixed table from icon key to drawable id; any other key maps to 0, which the caller treats as no
 * icon.
 */
private fun tabIconRes(name: String): Int = when (name) {
    "tab_gift" -> R.drawable.tab_gift
    "tab_word" -> R.drawable.tab_word
    "tab_animation" -> R.drawable.tab_animation
    "tab_course" -> R.drawable.tab_course
    "tab_listen" -> R.drawable.tab_listen
    else -> 0
}

/**
 * Lazy row of category chips that scrolls the selected chip to the middle whenever the tab,
 * selection or chip count changes.
 */
@Composable
private fun SecondaryTabBar(
    type: ReadViewModel.TabType,
    tabs: List<BookCategoryModel>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit
) {
    val listState = rememberLazyListState()
    // Stops if the index is outside the list, including an empty list; if the chip is not laid out
    // yet it jumps there first so it appears in layoutInfo, then reads the layout again.
    LaunchedEffect(type, selectedIndex, tabs.size) {
        if (selectedIndex !in tabs.indices) return@LaunchedEffect
        val visibleItem = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == selectedIndex }
        if (visibleItem == null) {
            listState.scrollToItem(selectedIndex)
        }
        // Center the selected item in the viewport.
        val layout = listState.layoutInfo
        val item = layout.visibleItemsInfo.firstOrNull { it.index == selectedIndex } ?: return@LaunchedEffect
        // The scroll distance is the gap between centres: a viewport of 0 to 1000 has centre 500,
        // and a chip at offset 800 with size 100 has centre 850, so the row scrolls by 350; a
        // negative result scrolls the other way.
        val viewportCenter = (layout.viewportStartOffset + layout.viewportEndOffset) / 2f
        val itemCenter = item.offset + item.size / 2f
        listState.animateScrollBy(itemCenter - viewportCenter)
    }
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        state = listState
    ) {
        // Items have no explicit keys, so selection is matched by position, and the same index
        // stays selected if the list changes under it.
        itemsIndexed(tabs) { index, tab ->
            val selected = index == selectedIndex
            val interaction = remember { MutableInteractionSource() }
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (selected) Theme.brush(listOf(Color(0xFF834BFF), Color(0xFFC451FE))) else SolidColor(Color.Transparent))
                    .clickable(interactionSource = interaction, indication = null) { onSelect(index) }
                    .padding(horizontal = 16.dp, vertical = 7.dp)
            ) {
                Text(
                    text = tab.name.orEmpty(),
                    color = if (selected) Color.White else Color(0xFF8A97C8),
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                )
            }
        }
    }
}

/**
 * The search field takes all width the two tool items leave free through weight(1f), and tapping
 * it pushes the Search destination onto the Router.
 */
@Composable
private fun SearchToolsRow(onCustomerService: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(16.dp))
                .background(Theme.fieldBackground)
                .clickable { Router.push(AppDestination.Search) }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.Gray)
            Text("搜索", color = Color.Gray, fontSize = 12.sp)
        }
        // The messages item only shows a toast; it opens no screen.
        ToolItem(Icons.Outlined.Notifications, "消息") { ToastManager.show("消息功能建设中") }
        ToolItem(Icons.Filled.Headphones, "客服", onClick = onCustomerService)
    }
}

/**
 * Small icon-and-label button with the ripple removed, using a remembered interaction source.
 */
@Composable
private fun ToolItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier.clickable(interactionSource = interaction, indication = null, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = Theme.textPrimary)
        Text(label, color = Theme.textPrimary, fontSize = 10.sp)
    }
}

/**
 * Row of large shortcut buttons shown under the search row on the Recommend tab.
 */
@Composable
private fun ShortcutActionsRow(
    model: ReadViewModel,
    showExchangeAction: Boolean,
    onGoExchangeCenter: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp)
            .padding(bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFFE9EAEC))
                .clickable {
                    // Jumps to the first visible tab other than Recommend; if Recommend is the
                    // only visible tab, the tap does nothing.
                    model.visibleTabs().firstOrNull { it.type != ReadViewModel.TabType.Recommend }?.let { tab ->
                        model.setTab(tab.type)
                    }
                }
                .padding(vertical = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            Text("去学习", color = Theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        // When the exchange feature is off only the learn button remains, and its weight lets it
        // fill the whole row.
        if (showExchangeAction) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        Theme.brush(
                            listOf(
                                Color(0xFF6F81FF),
                                Color(0xFF5F75F5)
                            )
                        )
                    )
                    .clickable { onGoExchangeCenter() }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("兑换中心", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Returns the guid of the selected category for the tab, or an empty string when the tab has no
 * categories; the index from secondaryIndexFor always lies within 0 to lastIndex here.
 */
private fun categoryGuidFor(
    type: ReadViewModel.TabType,
    bookTypes: List<BookTypeModel>,
    secondaryIndexByTab: Map<ReadViewModel.TabType, Int>
): String {
    val tabs = secondaryTabsFor(type, bookTypes)
    if (tabs.isEmpty()) return ""
    val index = secondaryIndexFor(type, bookTypes, secondaryIndexByTab)
    // The list from secondaryTabsFor already excludes null or empty guids, so orEmpty only
    // satisfies the nullable type.
    return tabs[index].guid.orEmpty()
}

/**
 * Missing map entries count as 0, and the stored index is clamped to the current list, so stale
 * indexes from a longer earlier list still select the last category; an empty list gives 0.
 */
private fun secondaryIndexFor(
    type: ReadViewModel.TabType,
    bookTypes: List<BookTypeModel>,
    secondaryIndexByTab: Map<ReadViewModel.TabType, Int>
): Int {
    val tabs = secondaryTabsFor(type, bookTypes)
    if (tabs.isEmpty()) return 0
    return (secondaryIndexByTab[type] ?: 0).coerceIn(0, tabs.lastIndex)
}

/**
 * Maps each grid tab to a fixed category name and returns the children of the first book type with
 * exactly that name; Recommend, Word and any other type get an empty list.
 */
private fun secondaryTabsFor(
    type: ReadViewModel.TabType,
    bookTypes: List<BookTypeModel>
): List<BookCategoryModel> {
    val category = when (type) {
        ReadViewModel.TabType.ListenRead -> "听读"
        ReadViewModel.TabType.Animation -> "动画趣配音"
        ReadViewModel.TabType.Course -> "课程"
        ReadViewModel.TabType.Gift -> "赠送"
        else -> return emptyList()
    }
    // Children without a guid are dropped, and a missing book type or null children list gives an
    // empty list, so callers never index a category that lacks a guid.
    return bookTypes.firstOrNull { it.name == category }?.children?.filter { !it.guid.isNullOrEmpty() }.orEmpty()
}
