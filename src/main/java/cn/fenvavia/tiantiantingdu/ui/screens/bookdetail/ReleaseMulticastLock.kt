/*
 * Releases every engine on the IO dispatcher while holding engineLock, then clears enginesStarted
 * so the next ensureEnginesStarted starts discovery again.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程释放所有引擎，并重置引擎启动状态。
 */
suspend fun releaseMulticastLock() {
    withContext(Dispatchers.IO) {
        CastingManager.engineLock.withLock {
            runCatching {
                for (engine in CastingManager.engines) {
                    engine.release()
                }
            }.onFailure { Log.e("TTTD-Casting", "释放引擎失败", it) }
            // The reset sits outside runCatching, so it runs even when a release throws.
            CastingManager.enginesStarted = false
        }
    }
}
