package cn.fenvavia.tiantiantingdu.data.model

/**
 * 视频作品数据。
 *
 * 所有字段均有默认值，缺失的字段不影响其余数据。
 */
data class ShowcaseWork(
    val guid: String? = null,
    val title: String? = null,
    val book_name: String? = null,
    val fk_book__guid: String? = null,
    val fk_chapter__guid: String? = null,
    val video_url: String? = null,
    val merged_video_url: String? = null,
    val audio_url: String? = null,
    val cover_url: String? = null,
    val total_score: Double? = null,
    val pronunciation: Double? = null,
    val fluency: Double? = null,
    val integrity: Double? = null,
    val rhythm: Double? = null,
    val duration: Int? = null,
    val like_count: Int? = null,
    val collect_count: Int? = null,
    val play_count: Int? = null,
    val status: Int? = null,
    val e_audit_status: Int? = null,
    val audit_reason: String? = null,
    val is_public: Boolean? = null,
    val is_liked: Boolean = false,
    val is_collected: Boolean = false,
    val is_mine: Boolean? = null,
    val author_name: String? = null,
    val author_avatar: String? = null,
    val subtitle_data: String? = null,
    val timeline_version: Int = 1,
    val time_create: String? = null
)
