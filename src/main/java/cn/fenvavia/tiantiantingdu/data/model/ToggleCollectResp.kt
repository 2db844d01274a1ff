/*
 * Reports the collected state and collect count, and either field may be null.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class ToggleCollectResp(
    val is_collected: Boolean? = null,
    val collect_count: Int? = null,
)
