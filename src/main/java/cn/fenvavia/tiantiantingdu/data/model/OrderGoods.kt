/*
 * Holds a goods entry's name and price, both nullable.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class OrderGoods(
    val name: String? = null,
    val price: Double? = null
)
