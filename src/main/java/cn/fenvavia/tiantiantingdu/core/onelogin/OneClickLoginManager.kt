/*
 * Wraps a carrier SDK for one-tap phone-number login. prepare prefetches on the IO dispatcher and
 * caches whether login is available and why not. requestToken returns the carrier token as a
 * result value, and quit closes the carrier page. isAvailable and getUnavailableReason only
 * reflect the last prepare.
 */
package cn.fenvavia.tiantiantingdu.core.onelogin

import android.app.Activity
import android.content.Context
import carrier.CarrierAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 运营商本机号码一键登录：prepare 预取号判断本机是否可用，requestToken 取运营商 token，
 * 由服务端 /user/univerify_login 换取登录凭证。
 */
object OneClickLoginManager {
    /** 与 AuthRepository 登录请求中的 appid 相同。 */
    private const val APP_ID = "YOUR_APP_ID"

    /**
     * Volatile because prepare writes these on an IO thread while other threads read them.
     */
    @Volatile
    private var available = false

    @Volatile
    private var unavailableReason: String? = null

    fun isConfigured(): Boolean = APP_ID.isNotBlank()

    /** 预取号：可用时返回 true；不可用时记下原因供 getUnavailableReason 读取。 */
    suspend fun prepare(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            CarrierAuth.prefetch(context)
            unavailableReason = null
            available = true
        } catch (e: CarrierAuth.Unavailable) {
            unavailableReason = e.message
            available = false
        }
        available
    }

    fun isAvailable(): Boolean = available

    fun getUnavailableReason(): String = unavailableReason ?: "本机号码一键登录暂不可用"

    suspend fun requestToken(activity: Activity): OneClickTokenResult = withContext(Dispatchers.IO) {
        // Every exception becomes Failed, so this call yields only Success or Failed.
        try {
            OneClickTokenResult.Success(CarrierAuth.requestToken(activity, APP_ID))
        } catch (e: Exception) {
            OneClickTokenResult.Failed(e.message ?: "一键登录失败")
        }
    }

    /** 关闭运营商授权页。 */
    fun quit() {
        CarrierAuth.quitAuthPage()
    }
}
