package cn.fenvavia.tiantiantingdu.data.model

/** 作品状态 */
data class WorkStatusResp(
    val status: Int? = null,
    val merged_video_url: String? = null,
    val cover_url: String? = null,
    val duration: Int? = null
)
