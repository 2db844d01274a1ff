package cn.fenvavia.tiantiantingdu.data.model

/**
 * 可售角色模型
 *
 * 包含 ID、guid、角色名称与代码。
 */
data class SaleableRole(
    val id: Int? = null,
    val guid: String? = null,
    val name: String? = null, //角色名
    val code: String? = null //角色代码
)
