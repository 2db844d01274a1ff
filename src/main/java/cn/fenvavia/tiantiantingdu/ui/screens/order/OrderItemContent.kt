/*
 * Renders one order row in a lazy list, building the open and delete callbacks for the order at
 * the given index and passing them to OrderRow.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.order

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.fenvavia.tiantiantingdu.data.model.OrderItemModel

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun OrderItemContent(
    items: List<OrderItemModel>,
    scope: CoroutineScope,
    orders: MutableState<List<OrderItemModel>>,
    lazyItemScope: LazyItemScope,
    index: Int,
) {
    val order = items[index]
    // Because of the remember keys, a new callback is built only when the order changes, or for
    // deletion also when the scope changes.
    val onOpen = remember(order) { OpenOrderDetail(order) }
    val onDelete = remember(scope, order) { OrderDeleteAction(scope, order, orders) }
    OrderRow(order, onOpen, onDelete)
}
