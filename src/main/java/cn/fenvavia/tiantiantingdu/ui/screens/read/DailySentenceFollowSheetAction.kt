/*
 * Wraps the follow-sheet inputs in a callable object, so the sheet can pass a plain () -> Unit.
 * Calling it forwards every captured value unchanged to runFollowSheetAction.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.model.VoiceEvaluation
import kotlinx.coroutines.CoroutineScope

/**
 * Holds references to the shared MutableState objects, not snapshots of their values. Reads and
 * writes made through runFollowSheetAction therefore act on the live sheet state.
 */
internal class DailySentenceFollowSheetAction(
    private val session: EvaluationSession,
    private val scope: CoroutineScope,
    private val scoring: MutableState<Boolean>,
    private val eval: MutableState<VoiceEvaluation?>,
    private val score: MutableState<Int>,
    private val uploadedGuid: MutableState<String?>,
    private val hasScore: MutableState<Boolean>,
    private val sentenceGuid: String,
    private val recommendDate: String,
    private val enText: String,
    private val onPublished: () -> Unit,
    private val isPublishing: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Every call reuses the same captured arguments. Repeated calls differ only in the current
     * values held by the states.
     */
    override fun invoke() {
        runFollowSheetAction(
            session = session,
            scope = scope,
            scoring = scoring,
            eval = eval,
            score = score,
            uploadedGuid = uploadedGuid,
            hasScore = hasScore,
            sentenceGuid = sentenceGuid,
            recommendDate = recommendDate,
            enText = enText,
            onPublished = onPublished,
            isPublishing = isPublishing,
        )
    }
}
