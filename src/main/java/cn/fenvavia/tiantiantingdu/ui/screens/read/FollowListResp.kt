package cn.fenvavia.tiantiantingdu.ui.screens.read

/** 跟读列表 */
data class FollowListResp(
    val list: List<FollowItem>? = null,
    val total: Int? = null,
)
