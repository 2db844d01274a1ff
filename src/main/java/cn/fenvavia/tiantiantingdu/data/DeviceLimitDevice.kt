/*
 * Device entry with a required guid, info and login time; only the IP may be null.
 */
package cn.fenvavia.tiantiantingdu.data

data class DeviceLimitDevice(
    val guid: String,
    val deviceInfo: String,
    val loginTime: String,
    val ipAddress: String?
)
