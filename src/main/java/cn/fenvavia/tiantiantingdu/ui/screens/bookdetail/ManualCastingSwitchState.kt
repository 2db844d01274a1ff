/*
 * Tracks a manual casting switch and, on finish, picks whether to keep remote playback or restore
 * local playback. begin takes a token from the gate, and finish with a token that is no longer
 * current returns Stale. All methods are synchronized on the instance.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

class ManualCastingSwitchState {
    private val gate = CastingRequestGate()
    private var activeToken: Long? = null
    private var remoteEndedPositionMs: Long? = null

    @Synchronized
    fun begin(): Long {
        val token = gate.begin()
        // A begin while a switch is already active keeps any recorded end position.
        if (activeToken == null) {
            remoteEndedPositionMs = null
        }
        activeToken = token
        return token
    }

    @Synchronized
    fun isActive(): Boolean = activeToken != null

    @Synchronized
    fun recordRemoteEnded(positionSec: Int): Boolean {
        if (activeToken == null) return false
        // Negative seconds clamp to 0, so 12 becomes 12000 ms.
        remoteEndedPositionMs = positionSec.coerceAtLeast(0).toLong() * 1000L
        return true
    }

    @Synchronized
    fun finish(token: Long, loadSucceeded: Boolean): Result {
        if (!gate.isCurrent(token) || activeToken != token) return Result.Stale
        activeToken = null
        val playbackPositionMs = remoteEndedPositionMs
        remoteEndedPositionMs = null
        // A successful load wins over a recorded end position, and with neither the observers are
        // restored.
        return when {
            loadSucceeded -> Result.KeepRemote
            playbackPositionMs != null -> Result.RestoreLocal(playbackPositionMs)
            else -> Result.RestoreObservers
        }
    }

    @Synchronized
    fun cancel() {
        gate.invalidate()
        activeToken = null
        remoteEndedPositionMs = null
    }

    sealed class Result {
        data object Stale : Result()
        data object KeepRemote : Result()
        data class RestoreLocal(val positionMs: Long) : Result()
        data object RestoreObservers : Result()
    }
}
