package cn.fenvavia.tiantiantingdu.data.model

/** 作品分享信息 */
data class WorkShareInfo(
    val share_code: String? = null,
    val share_url: String? = null,
    val title: String? = null,
    val description: String? = null,
    val cover_url: String? = null,
    val total_score: Double? = null
)
