package cn.fenvavia.tiantiantingdu.core

/**
 * 某个会员身份的当前状态。[daysLeft] 为剩余天数（向上取整，长期有效为 Int.MAX_VALUE），
 * [expireTime] 为服务器给出的到期时间原文，长期有效或无权限时为 null。
 */
data class RoleStatus(
    val hasPermission: Boolean,
    val daysLeft: Int,
    val isExpired: Boolean,
    val expireTime: String?,
)
