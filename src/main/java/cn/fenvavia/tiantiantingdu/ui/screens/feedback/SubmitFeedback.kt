package cn.fenvavia.tiantiantingdu.ui.screens.feedback

import cn.fenvavia.tiantiantingdu.core.feedback.FeedbackService

/**
 * Sends the user's feedback with the current log; a failed upload is a failure (the report stays
 * pending for a later upload).
 */
internal suspend fun submitFeedback(feedbackType: String, content: String): Result<Unit> = runCatching {
    check(FeedbackService.submitUserFeedback(feedbackType, content)) { "反馈上传失败" }
}
