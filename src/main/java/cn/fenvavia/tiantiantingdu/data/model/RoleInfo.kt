/*
 * Holds a role with its remainingDays, time_expires and is_refunded values.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class RoleInfo(
    val role: String? = null,
    val remainingDays: Double? = null,
    val time_expires: String? = null,
    val is_refunded: Int? = null
)
