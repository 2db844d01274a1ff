package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CastingOperationCoordinator {
    private val gate = CastingRequestGate()
    private val mutex = Mutex()

    fun begin(): Long = gate.begin()

    /**
     * Makes every outstanding token stale without handing out a new one.
     */
    fun invalidate() {
        gate.invalidate()
    }

    fun isCurrent(token: Long): Boolean = gate.isCurrent(token)

    // Runs the block under the mutex, only while the token is still the latest request.
    suspend fun runIfCurrent(
        token: Long,
        block: suspend () -> Unit,
    ) {
        // The token is checked only after the lock is taken, so a request replaced while waiting
        // never runs.
        mutex.withLock {
            if (gate.isCurrent(token)) {
                block()
            }
        }
    }
}
