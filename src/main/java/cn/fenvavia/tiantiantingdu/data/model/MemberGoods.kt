package cn.fenvavia.tiantiantingdu.data.model

/**
 * 会员商品
 */
data class MemberGoods(
    val id: Int? = null,
    val guid: String? = null,
    val name: String? = null,
    val price: Double? = null,
    val originalprice: Double? = null,
    val description: String? = null
)
