/*
 * Holds one entry of a paged order list, nesting its goods as OrderGoods.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class OrderItemModel(
    val id: Int? = null,
    val guid: String? = null,
    val time_create: String? = null,
    val total_amount: Double? = null,
    val e_order_status: Int? = null,
    val goods: OrderGoods? = null
)
