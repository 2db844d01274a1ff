/*
 * Gson-mapped device list payload, where each field is null when the JSON omits it.
 */
package cn.fenvavia.tiantiantingdu.data

import com.google.gson.annotations.SerializedName

data class DeviceListData(
    @SerializedName("devices")
    val devices: List<DeviceInfoItem>? = null,
    @SerializedName("max_devices")
    val maxDevices: Int? = null
)
