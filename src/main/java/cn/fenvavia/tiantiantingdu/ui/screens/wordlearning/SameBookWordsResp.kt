package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

/**
 * 同一教材册内分页单词列表的返回结构。
 */
internal data class SameBookWordsResp(
    val Data: List<PhonicsWordItem>? = null,
    val PageIndex: Int? = null,
    val TotalPage: Int? = null,
    val TotalNum: Int? = null
)
