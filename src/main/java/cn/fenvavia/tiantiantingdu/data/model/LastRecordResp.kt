package cn.fenvavia.tiantiantingdu.data.model

/**
 * 最近播放记录
 */
data class LastRecordResp(
    val fk_lesson__guid: String? = null,
    val progress_seconds: Int? = null
)
