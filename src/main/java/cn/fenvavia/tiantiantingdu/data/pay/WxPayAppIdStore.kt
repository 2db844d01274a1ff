package cn.fenvavia.tiantiantingdu.data.pay

import android.content.Context

/** 最近一次微信支付所用的 AppID，供微信回调恢复时注册同一应用。 */
object WxPayAppIdStore {
    private const val PREFS = "ttd_wx_pay"
    private const val KEY_APP_ID = "app_id"

    /** Writes the AppId synchronously; false when it could not be stored. */
    fun save(context: Context, appId: String): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_APP_ID, appId).commit()
}
