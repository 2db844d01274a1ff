/*
 * Holds three optional string fields, each defaulting to null, so any may be omitted.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class SyncArticalInfo(
    val name_en: String? = null,
    val name_cn: String? = null,
    val e_theme_str: String? = null
)
