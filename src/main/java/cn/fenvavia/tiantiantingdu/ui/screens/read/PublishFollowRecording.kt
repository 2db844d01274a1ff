/*
 * Submits a scored follow-reading recording for publication and updates sheet state when the
 * request ends. The generation captured at launch is compared with publishSession.generation
 * afterwards, so a superseded or invalidated run neither shows toasts nor changes success state.
 * Cancellation is rethrown, and other failures show an error toast.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.FollowReadRepository
import cn.fenvavia.tiantiantingdu.data.model.VoiceEvaluation
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.publishFollowRecording(
    sentenceGuid: String,
    recommendDate: String,
    enText: String,
    currentEvaluation: VoiceEvaluation?,
    generation: Long,
    publishSession: EvaluationSession,
    onPublished: () -> Unit,
    uploadedGuid: MutableState<String?>,
    score: MutableState<Int>,
    hasPublished: MutableState<Boolean>,
    isPublishing: MutableState<Boolean>,
) {
    try {
        // With no evaluation, the function returns before sending anything. The finally block
        // still clears isPublishing and the job if the generation matches.
        FollowReadRepository.publishDailyFollow(
            sentenceGuid = sentenceGuid,
            recommendDate = recommendDate,
            refText = enText,
            audioGuid = uploadedGuid.value.orEmpty(),
            eval = currentEvaluation ?: return,
            totalScore = score.value,
        )
        if (!isActive || generation != publishSession.generation) return
        hasPublished.value = true
        isPublishing.value = false
        publishSession.job = null
        ToastManager.success("已提交审核，审核通过后发布")
        onPublished()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (!isActive || generation != publishSession.generation) return
        ToastManager.error(e.message ?: "发布失败")
    } finally {
        // Only the run that still owns publishSession resets these fields. A newer run's
        // isPublishing flag and job are left untouched.
        if (generation == publishSession.generation) {
            isPublishing.value = false
            publishSession.job = null
        }
    }
}
