/*
 * Mute and ban status: both flags default to false, so an empty instance means neither applies,
 * with optional nested restriction records for each.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class UgcRestrictionState(
    val muted: Boolean = false,
    val mute_reason: String? = null,
    val mute_expires_at: String? = null,
    val banned: Boolean = false,
    val ban_reason: String? = null,
    val ban_expires_at: String? = null,
    val mute: UgcRestrictionInfo? = null,
    val ban: UgcRestrictionInfo? = null
)
