/*
 * Pairs a user GUID with a non-null list of DeviceLimitDevice entries.
 */
package cn.fenvavia.tiantiantingdu.data

class DeviceLimitInfo(
    val devices: List<DeviceLimitDevice>,
    val userGuid: String
)
