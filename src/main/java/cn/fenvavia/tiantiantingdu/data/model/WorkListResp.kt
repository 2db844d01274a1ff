/*
 * A list of showcase works with a total count, both nullable.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class WorkListResp(
    val list: List<ShowcaseWork>? = null,
    val total: Int? = null
)
