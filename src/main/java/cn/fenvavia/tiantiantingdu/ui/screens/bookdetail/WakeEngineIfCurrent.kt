/*
 * Waits two seconds, then re-checks state that may have changed meanwhile, and seeks wakeEngine to
 * 1 only if the token is still current, casting continues and it is still the active engine.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import kotlinx.coroutines.delay

internal suspend fun wakeEngineIfCurrent(requestToken: Long, wakeEngine: CastingEngine) {
    delay(2000L)
    if (!CastingManager.castOperations.isCurrent(requestToken) || !CastingManager._isCasting.value) return

    val engine = CastingManager.activeEngine
    if (engine !== wakeEngine) return

    // Any seek failure is swallowed.
    runCatching { wakeEngine.seek(1) }
}
