/*
 * Gives login a stable device ID, a random UUID kept in private shared preferences, plus a name
 * built from manufacturer and model.
 */
package cn.fenvavia.tiantiantingdu.core

import android.content.Context
import android.os.Build
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import java.util.UUID

/**
 * 登录时上报的设备信息：应用生成的设备标识（首次使用时生成并保存）和设备型号。
 */
object DeviceInfoHelper {
    private const val PREFS = "ttd_device"
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * Synchronized, so two first calls cannot each make and store a different ID.
     */
    @Synchronized
    fun getDeviceId(): String {
        val prefs = TianTianTingDuApp.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    fun getDeviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
}
