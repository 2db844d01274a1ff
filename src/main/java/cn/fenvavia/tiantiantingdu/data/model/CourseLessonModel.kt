/*
 * Holds one course lesson: video, length, watch progress and flags; every field is nullable and
 * defaults to null.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class CourseLessonModel(
    val guid: String? = null,
    val title: String? = null,
    val video_url: String? = null,
    val duration_seconds: Int? = null,
    val is_finished: Boolean? = null,
    val progress_seconds: Int? = null,
    val last_position_pct: Double? = null,
    val is_free: Boolean? = null,
    val sort_index: Int? = null
)
