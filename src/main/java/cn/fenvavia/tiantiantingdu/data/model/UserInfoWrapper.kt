package cn.fenvavia.tiantiantingdu.data.model

/** 用户信息包装 */
data class UserInfoWrapper(
    val userInfo: UserInfo? = null,
    val roles: List<RoleInfo>? = null
)
