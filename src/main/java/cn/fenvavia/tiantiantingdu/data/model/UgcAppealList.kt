/*
 * Holds a nullable list of UgcAppeal plus a nullable total count.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class UgcAppealList(
    val list: List<UgcAppeal>? = null,
    val total: Int? = null,
)
