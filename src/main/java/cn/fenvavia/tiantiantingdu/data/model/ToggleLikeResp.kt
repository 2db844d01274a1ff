/*
 * Reports the liked state and like count, and either field may be null.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class ToggleLikeResp(
    val is_liked: Boolean? = null,
    val like_count: Int? = null,
)
