package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import cn.fenvavia.tiantiantingdu.data.FollowReadRepository
import cn.fenvavia.tiantiantingdu.data.model.VoiceEvaluation
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * DailySentenceFollowSheet's upload-and-score round, writing back through setters. A result from a
 * cancelled or superseded round is dropped; a failure only clears the uploading flag.
 */
internal suspend fun CoroutineScope.uploadAndScoreRecording(
    file: File,
    enText: String,
    generation: Long,
    session: EvaluationSession,
    onScoreComplete: (Int) -> Unit,
    setUploading: (Boolean) -> Unit,
    setEvaluation: (VoiceEvaluation) -> Unit,
    setScore: (Int) -> Unit,
    setUploadedGuid: (String) -> Unit,
    setEvaluated: (Boolean) -> Unit,
) {
    val result = try {
        FollowReadRepository.uploadAndEvaluate(file, enText)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
    if (!isActive || generation != session.generation) return
    setUploading(false)
    session.job = null
    if (result == null) return
    val score = result.eval.overallV.toInt()
    setEvaluation(result.eval)
    setScore(score)
    setUploadedGuid(result.audioGuid)
    setEvaluated(true)
    onScoreComplete(score)
}

/**
 * DailySentenceFollowSheet's publish round. The uploaded guid and score are read when the request
 * is made. Only the current round changes state or shows a message.
 */
internal suspend fun CoroutineScope.publishSentence(
    sentenceGuid: String,
    recommendDate: String,
    enText: String,
    eval: VoiceEvaluation,
    generation: Long,
    publishSession: EvaluationSession,
    onPublished: () -> Unit,
    uploadedGuid: () -> String,
    score: () -> Int,
    setPublished: (Boolean) -> Unit,
    setPublishing: (Boolean) -> Unit,
) {
    try {
        FollowReadRepository.publishDailyFollow(sentenceGuid, recommendDate, enText, uploadedGuid(), eval, score())
        if (!isActive || generation != publishSession.generation) return
        setPublished(true)
        ToastManager.success("已提交审核，审核通过后发布")
        onPublished()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (!isActive || generation != publishSession.generation) return
        ToastManager.error(e.message ?: "发布失败")
    } finally {
        if (generation == publishSession.generation) {
            setPublishing(false)
            publishSession.job = null
        }
    }
}

/**
 * The follow sheet's publish action over its state objects: once a take is scored and uploaded,
 * publishes it in [session]; while scoring or publishing, or before a score, it does nothing.
 */
internal fun runFollowSheetAction(
    session: EvaluationSession,
    scope: CoroutineScope,
    scoring: MutableState<Boolean>,
    eval: MutableState<VoiceEvaluation?>,
    score: MutableState<Int>,
    uploadedGuid: MutableState<String?>,
    hasScore: MutableState<Boolean>,
    sentenceGuid: String,
    recommendDate: String,
    enText: String,
    onPublished: () -> Unit,
    isPublishing: MutableState<Boolean>,
) {
    if (scoring.value || !hasScore.value || isPublishing.value) return
    if (uploadedGuid.value.isNullOrEmpty()) {
        ToastManager.warning("录音上传失败，请重试")
        return
    }
    val evaluation = eval.value ?: return
    isPublishing.value = true
    val generation = session.generation
    session.job = scope.launch {
        publishFollowRecording(
            sentenceGuid, recommendDate, enText, evaluation, generation, session, onPublished,
            uploadedGuid, score, mutableStateOf(false), isPublishing,
        )
    }
}
