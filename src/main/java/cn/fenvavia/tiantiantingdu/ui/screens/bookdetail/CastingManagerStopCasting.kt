/*
 * Stops casting through the shared CastingManager coordinator, guarded by the request token so
 * that a stale request does nothing.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.stopCastingRequest(
    requestToken: Long,
    resumeLocalPlayback: Boolean,
    resumePositionSec: Int,
    engine: CastingEngine,
    deviceName: String,
) {
    // Skipped entirely once a newer begin or invalidate has replaced requestToken.
    CastingManager.castOperations.runIfCurrent(requestToken) {
        stopCastingJob(
            requestToken = requestToken,
            resumeLocalPlayback = resumeLocalPlayback,
            resumePositionSec = resumePositionSec,
            engine = engine,
            deviceName = deviceName,
        )
    }
}
