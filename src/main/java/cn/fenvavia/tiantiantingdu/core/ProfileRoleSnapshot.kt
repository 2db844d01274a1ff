package cn.fenvavia.tiantiantingdu.core

/**
 * 「我的」页展示的会员概况：当前有效的付费身份，以及其中最长的有效期文字（无有效身份时为 null）。
 */
data class ProfileRoleSnapshot(
    val activeRoleCodes: List<String>,
    val validityText: String?,
)
