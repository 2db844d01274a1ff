/*
 * Callback that pushes the detail destination for one order onto Router when invoked.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.order

import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.model.OrderItemModel

internal class OpenOrderDetail(private val order: OrderItemModel) : () -> Unit {
    override fun invoke() {
        // A null guid is passed as an empty string.
        Router.push(AppDestination.OrderDetail(order.guid.orEmpty()))
    }
}
