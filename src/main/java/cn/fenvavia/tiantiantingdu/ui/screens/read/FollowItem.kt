package cn.fenvavia.tiantiantingdu.ui.screens.read

/** 跟读数据 */
data class FollowItem(
    val guid: String? = null,
    val sentence_guid: String? = null,
    val recommend_date: String? = null,
    val ref_text: String? = null,
    val author_name: String? = null,
    val author_avatar: String? = null,
    val audio_url: String? = null,
    val audio_duration: Int? = null,
    val total_score: Double? = null,
    val e_audit_status: Int? = null,
    val audit_reason: String? = null,
    val is_liked: Boolean? = null,
    val like_count: Int? = null,
    val is_mine: Boolean? = null,
)
