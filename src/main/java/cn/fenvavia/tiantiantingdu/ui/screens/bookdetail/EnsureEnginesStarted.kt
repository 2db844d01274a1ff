/*
 * Starts device discovery on every engine at most once, holding CastingManager.engineLock, and
 * routes each device an engine finds into CastingManager.mergeDevice.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.util.Log

import kotlinx.coroutines.sync.withLock

/**
 * 幂等地启动所有引擎的设备发现。
 * 引擎的 start 失败不影响其他引擎。
 */
internal suspend fun ensureEnginesStarted() =
    CastingManager.engineLock.withLock {
        if (CastingManager.enginesStarted) return@withLock
        // The flag is set before any start call, so an engine whose start fails is not retried
        // until releaseMulticastLock clears the flag.
        CastingManager.enginesStarted = true

        for (engine in CastingManager.engines) {
            engine.onDeviceFound = { device ->
                CastingManager.mergeDevice(device)
            }
            runCatching { engine.start() }
                .onFailure { Log.e("TTTD-Casting", "${engine.name} 启动失败", it) }
        }
    }
