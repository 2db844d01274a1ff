package cn.fenvavia.tiantiantingdu.ui.screens.read

import kotlinx.coroutines.Job

/**
 * Guards one recording-and-scoring (or publishing) round. A job reads [generation] when it starts
 * and applies its result only while the generation is unchanged; [invalidate] starts a new round,
 * cancelling the running job.
 */
internal class EvaluationSession {
    var generation: Long = 0L
        private set
    var job: Job? = null

    fun invalidate() {
        generation++
        job?.cancel()
        job = null
    }
}
