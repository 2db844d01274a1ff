/*
 * Lists the user's orders under status tabs, loading each tab's orders from CommerceRepository.
 * The selected tab, the orders and the loading flag live in remembered state holders.
 * launchOrderListAction writes these holders from a coroutine in the screen's scope. The first
 * composition loads tab 0, and each tab's click handler is built from the same holders. The body
 * shows a spinner while loading, a message when there are no orders, and otherwise a lazy list
 * whose rows can be drawn with OrderRow.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.order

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.data.CommerceRepository
import cn.fenvavia.tiantiantingdu.data.model.OrderItemModel
import cn.fenvavia.tiantiantingdu.ui.components.DetailTopBar
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Tabs in display order; a null status lists every order. The codes are those OrderDetailScreen labels.
private val orderTabs = listOf(
    OrderTab("全部", null),
    OrderTab("待支付", 10),
    OrderTab("已完成", 30),
    OrderTab("已取消", 11),
    OrderTab("已退款", 24),
)

/** 我的订单：按状态分 TAB 列出订单，点击进入详情，可删除。 */
@Composable
fun OrderListScreen() {
    // Loads run in this scope, so they are cancelled when the screen leaves composition instead of
    // writing into stale state.
    val scope = rememberCoroutineScope()
    val selectedIndex = remember { mutableStateOf(0) }
    val orders = remember { mutableStateOf<List<OrderItemModel>>(emptyList()) }
    // This starts as true so the first frame shows the spinner rather than the empty-list message
    // before the first load has run.
    val loading = remember { mutableStateOf(true) }

    // The Unit key runs the initial load once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        launchOrderListAction(0, selectedIndex, scope, orders, loading)
    }

    Column(Modifier.fillMaxSize().background(Theme.background)) {
        DetailTopBar("我的订单")

        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceAround
        ) {
            orderTabs.forEachIndexed { index, tab ->
                val isSelected = selectedIndex.value == index
                // The key is index, so each tab keeps one handler across recompositions. The
                // holders it captures are remembered too, so they stay the same objects.
                val onClick = remember(index) { OrderListAction(index, selectedIndex, scope, orders, loading) }
                Text(
                    tab.title,
                    color = if (isSelected) Theme.primary else Theme.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 12.dp)
                )
            }
        }

        when {
            // Loading is checked before emptiness, so the previous tab's list stays hidden while
            // another tab loads.
            loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Theme.primary)
            }
            orders.value.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无订单", fontSize = 14.sp, color = Theme.textSecondary)
            }
            else -> {
                // The list is read once so the item count and the content-type lookup both use the
                // same list.
                val items = orders.value
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // No key is passed, so rows are identified by their position in the list.
                    items(
                        count = items.size,
                        contentType = ItemContentTypeLookup(NullItemKey, items)
                    ) { index ->
                        OrderItemContent(items, scope, orders, this, index)
                    }
                }
            }
        }
    }
}

/** Selects tab [index] and loads its orders; a failed load shows the error and an empty list. */
internal fun launchOrderListAction(
    index: Int,
    selectedIndex: MutableState<Int>,
    scope: CoroutineScope,
    orders: MutableState<List<OrderItemModel>>,
    loading: MutableState<Boolean>,
) {
    // The tab and the spinner switch at once, before the request starts.
    selectedIndex.value = index
    loading.value = true
    scope.launch {
        val result = runCatching { CommerceRepository.getOrders(orderTabs[index].status) }
        // A slower answer for a tab the user has left is dropped.
        if (selectedIndex.value != index) return@launch
        // On failure the toast shows the exception message, or the fallback text when there is
        // none, and the tab shows as empty.
        orders.value = result.getOrElse {
            ToastManager.error(it.message ?: "加载失败,请重试")
            emptyList()
        }
        // Only the newest load gets here. For example, if the user taps tab 1 and then tab 2, the
        // tab-1 result finds selectedIndex is 2 and returns early. Loading then stays true until
        // tab 2's own load clears it.
        loading.value = false
    }
}

/** 单条订单：商品名、下单时间与金额；点击看详情，“删除”删除订单。 */
@Composable
internal fun OrderRow(order: OrderItemModel, onOpen: () -> Unit, onDelete: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Theme.radiusMedium))
            .background(Theme.cardBackground)
            .clickable(onClick = onOpen)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // A missing goods entry or name shows a blank line rather than failing.
        Text(order.goods?.name ?: "", fontSize = 16.sp, fontWeight = FontWeight.Medium, color = Theme.textPrimary)
        Text(order.time_create ?: "", fontSize = 12.sp, color = Theme.textTertiary)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The total is formatted to two decimals, and a missing total shows as 0.00. For
            // example, 12.5 is shown as ￥12.50.
            Text(
                "￥${String.format("%.2f", order.total_amount ?: 0.0)}",
                fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Theme.textPrimary
            )
            // The weighted spacer takes the free width, which pushes 删除 to the right edge.
            Spacer(Modifier.weight(1f))
            // This text has its own clickable, so a tap on it runs onDelete and does not open the
            // order through the card's click.
            Text(
                "删除",
                fontSize = 13.sp, color = Theme.danger,
                modifier = Modifier.clickable(onClick = onDelete).padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }
    }
}
