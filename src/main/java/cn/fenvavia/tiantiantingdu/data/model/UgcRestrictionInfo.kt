/*
 * Describes one restriction record; every field is an optional string defaulting to null.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class UgcRestrictionInfo(
    val guid: String? = null,
    val type: String? = null,
    val reason: String? = null,
    val expires_at: String? = null,
    val time_create: String? = null
)
