package cn.fenvavia.tiantiantingdu.data.model

/**
 * 课程播放记录
 */
data class LessonRecordResp(
    val progress_seconds: Int? = null,
    val is_finished: Boolean? = null
)
