package cn.fenvavia.tiantiantingdu.core.feedback

/** 反馈上报的统一数据。 */
data class FeedbackReport(
    val id: String,
    val source: String,
    val subType: String,
    val createdAt: Long,
    val device: FeedbackDeviceInfo,
    val crashType: String?,
    val crashStack: String?,
    val breadcrumbs: List<FeedbackBreadcrumb>,
    val apiErrors: List<FeedbackApiError>,
    val userContent: String?,
    val feedbackType: String?,
    val phone: String?,
    val acodes: List<String>?,
    val taskId: String?,
    val extra: Map<String, String>? = null,
)
