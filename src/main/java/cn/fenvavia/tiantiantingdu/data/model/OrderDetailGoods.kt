package cn.fenvavia.tiantiantingdu.data.model

/**
 * 订单详情商品项
 */
data class OrderDetailGoods(
    val name: String? = null,
    val price: Double? = null
)
