/*
 * Sends a recording for evaluation and, if this run is still current, ends scoring and stores the
 * score, evaluation and uploaded audio id.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.FollowReadRepository
import cn.fenvavia.tiantiantingdu.data.model.VoiceEvaluation
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/** Upload the recording for evaluation; apply the result to UI state. */
internal suspend fun CoroutineScope.uploadAndScore(
    file: File,
    enText: String,
    generation: Long,
    evaluationSession: EvaluationSession,
    onScoreComplete: (Int) -> Unit,
    scoring: MutableState<Boolean>,
    eval: MutableState<VoiceEvaluation?>,
    score: MutableState<Int>,
    uploadedGuid: MutableState<String?>,
    hasScore: MutableState<Boolean>,
) {
    // Any failure other than cancellation becomes null. An error therefore only ends scoring and
    // never sets a score.
    val result = try {
        FollowReadRepository.uploadAndEvaluate(file, enText)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
    // A cancelled scope or changed generation skips every write. Scoring and job are left to the
    // run that replaced this one.
    if (!isActive || generation != evaluationSession.generation) return
    scoring.value = false
    evaluationSession.job = null
    if (result != null) {
        eval.value = result.eval
        score.value = result.eval.overallV.toInt()
        uploadedGuid.value = result.audioGuid
        hasScore.value = true
        // The callback receives the score stored just above.
        onScoreComplete(score.value)
    }
}
