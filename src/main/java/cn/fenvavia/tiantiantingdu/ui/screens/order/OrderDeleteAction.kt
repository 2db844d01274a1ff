/*
 * Callback that launches a coroutine to delete one order through CommerceRepository. It then
 * removes the order from the shared orders state and shows a toast.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.order

import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.data.CommerceRepository
import cn.fenvavia.tiantiantingdu.data.model.OrderItemModel
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OrderDeleteAction(
    private val scope: CoroutineScope,
    private val order: OrderItemModel,
    private val orders: MutableState<List<OrderItemModel>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                CommerceRepository.deleteOrder(order.guid.orEmpty())
                // Runs only if deleteOrder did not throw. Every order with the same guid is
                // removed; for example, guids A, B, C minus B leaves A, C.
                orders.value = orders.value.filter { it.guid != order.guid }
                ToastManager.success("删除成功")
            } catch (e: Exception) {
                // Shows the exception message, or a fixed fallback text when the message is null.
                ToastManager.error(e.message ?: "删除失败,请重试")
            }
        }
    }
}
