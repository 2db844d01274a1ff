/*
 * Holds one order's detail, including its goods and payment type.
 */
package cn.fenvavia.tiantiantingdu.data.model

/**
 * Every field defaults to null.
 */
data class OrderDetailModel(
    val guid: String? = null,
    val order_number: String? = null,
    val time_create: String? = null,
    val total_amount: Double? = null,
    val e_order_status: Int? = null,
    val goods: OrderDetailGoods? = null,
    val pay_type:String? = null
)
