package cn.fenvavia.tiantiantingdu.core.feedback

/** 反馈上报的统一数据。 */
data class FeedbackReport(
    val id: String,
    val source: String,
    val subType: String,
    val createdAt: Long,
    val device: FeedbackDeviceInfo,
    val crashType: String? = null,
    val crashStack: String? = null,
    val breadcrumbs: List<FeedbackBreadcrumb>,
    val apiErrors: List<FeedbackApiError>,
    val userContent: String? = null,
    val feedbackType: String? = null,
    val phone: String? = null,
    val acodes: List<String>? = null,
    val taskId: String? = null,
    val extra: Map<String, String>? = null,
)
