/*
 * Callback that holds one index together with the selection, loading and orders state, and
 * forwards them to launchOrderListAction each time it is invoked.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.order

import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.data.model.OrderItemModel

import kotlinx.coroutines.CoroutineScope

internal class OrderListAction(
    private val index: Int,
    private val selectedIndex: MutableState<Int>,
    private val scope: CoroutineScope,
    private val orders: MutableState<List<OrderItemModel>>,
    private val loading: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The index is fixed at construction, so a different index needs a new instance.
     */
    override fun invoke() {
        launchOrderListAction(
            index = index,
            selectedIndex = selectedIndex,
            scope = scope,
            orders = orders,
            loading = loading,
        )
    }
}
