/*
 * One appeal record with target type and guid, reason, integer status, resolution reason and
 * string timestamps, all defaulting to null.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class UgcAppeal(
    val guid: String? = null,
    val target_type: String? = null,
    val target_guid: String? = null,
    val reason: String? = null,
    val status: Int? = null,
    val resolution_reason: String? = null,
    val time_create: String? = null,
    val time_update: String? = null,
)
