/*
 * Carries one API call's time, URL, method, statuses, duration and message.
 */
package cn.fenvavia.tiantiantingdu.core.feedback

data class FeedbackApiError(
    val time: Long,
    val url: String,
    val method: String,
    val httpStatus: Int,
    val bizCode: Int,
    val durationMs: Int,
    val message: String,
)
