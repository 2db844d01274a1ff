/*
 * Sealed, so a when can cover all three outcomes without an else branch.
 */
package cn.fenvavia.tiantiantingdu.core.onelogin

/** 一键登录取 token 的结果：成功（运营商 token）、用户取消、失败（原因）。 */
sealed class OneClickTokenResult {
    data class Success(val token: String) : OneClickTokenResult()
    object Cancelled : OneClickTokenResult()
    data class Failed(val message: String) : OneClickTokenResult()
}
