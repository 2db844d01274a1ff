/*
 * Launches Alipay or WeChat payment and folds each SDK's outcome into one four-way Result. The
 * Alipay path runs the blocking PayTask call on the IO dispatcher and maps its resultStatus code.
 * The WeChat path builds a PayReq from loosely named server fields via pick, saves the AppID, and
 * opens a pending slot on WxPayResultBus before sending. It then waits for that slot for up to 30
 * seconds. canLaunch is checked right before either SDK is started.
 */
package cn.fenvavia.tiantiantingdu.data.pay

import android.app.Activity
import android.content.Context
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object PayLauncher {
    /**
     * Pending means the payment is neither confirmed nor rejected: Alipay status 6004 or 8000, or
     * no WeChat callback before the timeout.
     */
    sealed class Result {
        object Success : Result()
        object Cancel : Result()
        object Pending : Result()
        data class Failed(val message: String) : Result()
    }

    /**
     * 走支付宝 SDK。OrderInfo 为后端返回的可直接交给 PayTask 的字符串。
     */
    @Suppress("DEPRECATION")
    suspend fun payAlipay(
        activity: Activity,
        orderInfo: String,
        canLaunch: () -> Boolean = { true }
    ): Result {
        if (orderInfo.isBlank()) return Result.Failed("获取支付宝订单信息失败")
        if (!canLaunch()) return Result.Failed("登录状态已变化，请重新进入支付页面")
        // canLaunch is checked again on the IO thread in case it changed after the dispatch; a
        // false result yields null, which the elvis turns into Failed.
        val map = withContext(Dispatchers.IO) {
            if (canLaunch()) {
                PayTask(activity).payV2(orderInfo, true)
            } else {
                null
            }
        } ?: return Result.Failed("登录状态已变化，请重新进入支付页面")
        // Any status other than the four listed becomes Failed, using Alipay's memo when it is
        // non-empty.
        return when (map["resultStatus"]) {
            "9000" -> Result.Success
            "6001" -> Result.Cancel
            "6004", "8000" -> Result.Pending
            else -> Result.Failed(map["memo"]?.takeIf { it.isNotEmpty() } ?: "支付失败")
        }
    }

    /**
     * 走微信支付 SDK。参数直接交给 WXAPIFactory：
     * [appId] [partnerId] [prepayId] [packageValue] [nonceStr] [timestamp] [sign]。
     *
     * Key 别名兼容服务端的命名：[appid] 或 [appId]、[partnerid] 或 [partnerId] 或 [mch_id]、
     * [prepayid] 或 [prepayId] 或 [prepay_id]、[noncestr] 或 [nonceStr] 或 [nonce_str]、
     * [timestamp] 或 [timeStamp]、[package] 或 [packageValue]、[sign] 或 [paySign]。
     * 按顺序取第一个有值的，缺了就返回失败。
     *
     * 微信侧结果经 [WxPayResultBus] 送回，这里只等回调结果。
     */
    suspend fun payWechat(
        context: Context,
        params: Map<String, Any?>,
        canLaunch: () -> Boolean = { true }
    ): Result {
        val appId = pick(params, "appid", "appId").ifEmpty { "" }
        if (appId.isEmpty()) {
            return Result.Failed("微信支付未配置（缺少 AppID），请使用支付宝或联系客服")
        }
        val api = WXAPIFactory.createWXAPI(context, appId)
        if (!api.isWXAppInstalled) return Result.Failed("未安装微信")
        api.registerApp(appId)
        val req = PayReq().apply {
            this.appId = appId
            partnerId = pick(params, "partnerid", "partnerId", "mch_id")
            prepayId = pick(params, "prepayid", "prepayId", "prepay_id")
            // The package value falls back to "Sign=WXPay", so it is never empty; only partnerId,
            // prepayId and sign are checked below.
            packageValue = pick(params, "package", "packageValue").ifEmpty { "Sign=WXPay" }
            nonceStr = pick(params, "noncestr", "nonceStr", "nonce_str")
            timeStamp = pick(params, "timestamp", "timeStamp")
            sign = pick(params, "sign", "paySign")
        }
        if (req.partnerId.isEmpty() || req.prepayId.isEmpty() || req.sign.isEmpty()) {
            return Result.Failed("微信下单参数不完整")
        }
        if (!canLaunch()) return Result.Failed("登录状态已变化，请重新进入支付页面")
        // If the AppID cannot be stored, no request is sent.
        if (!WxPayAppIdStore.save(context, appId)) return Result.Failed("无法保存微信支付恢复状态，请稍后重试")
        val pending = WxPayResultBus.begin()
        // After begin, the pending slot is cleared on every exit: here on send failure, and in the
        // finally block on result, timeout or coroutine cancellation.
        if (!api.sendReq(req)) {
            WxPayResultBus.clear(pending)
            return Result.Failed("微信支付调起失败")
        }
        // 等待微信侧回调，超时后返回 Pending。
        val errCode = try {
            withTimeoutOrNull(WECHAT_CALLBACK_TIMEOUT_MS) { pending.await() }
        } finally {
            WxPayResultBus.clear(pending)
        }
        // errCode 0 is success and -2 is a user cancel; any other code is a failure.
        return when (errCode) {
            null -> Result.Pending                              // 超时
            0 -> Result.Success
            -2 -> Result.Cancel                                 // 用户取消
            else -> Result.Failed("微信支付失败")
        }
    }

    private const val WECHAT_CALLBACK_TIMEOUT_MS = 30_000L

    /** 在多个候选 key 里取第一个非空字符串值。兼容服务端不同的命名约定。 */
    private fun pick(map: Map<String, Any?>, vararg keys: String): String {
        for (key in keys) {
            // A null value skips to the next key. A number is truncated through Long, so
            // 1700000000.0 becomes "1700000000" and 12.7 becomes "12".
            val v = map[key] ?: continue
            val str = when (v) {
                is Number -> v.toLong().toString()
                else -> v.toString()
            }
            // The literal text "null" is treated as missing.
            if (str.isNotEmpty() && str != "null") return str
        }
        return ""
    }
}
