package cn.fenvavia.tiantiantingdu.data.model

/**
 * 登录数据
 */
data class LoginData(
    val token: String = ""
)
