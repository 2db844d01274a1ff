/*
 * Gson model for one logged-in device; @SerializedName maps snake_case JSON keys, and every field
 * defaults to null when absent.
 */
package cn.fenvavia.tiantiantingdu.data

import com.google.gson.annotations.SerializedName

data class DeviceInfoItem(
    val guid: String? = null,
    @SerializedName("device_info")
    val deviceInfo: String? = null,
    @SerializedName("login_time")
    val loginTime: String? = null,
    @SerializedName("ip_address")
    val ipAddress: String? = null,
    @SerializedName("is_current")
    val isCurrent: Boolean? = null
)
