/*
 * Repeats device discovery on a one-second cadence until the time budget runs out, then writes a
 * summary and clears the searching flag. The summary compares the total device list with the count
 * that mmupnp itself reports.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * search 扫描循环：在 [timeoutMs] 内每 ~1000ms 反复发起一次 mmupnp 发现，提高发现率；
 * 结束后汇总发现数到 searchInfo 并清除搜索中状态。
 */
internal suspend fun CoroutineScope.searchLoop(timeoutMs: Long) {
    // 确保引擎已启动（供发现用）。
    CastingManager.ensureEnginesStarted()
    val startMs = System.currentTimeMillis()
    var rounds = 0
    // 扫描期间每 ~1000ms 反复发起发现。
    while (this.isActive && System.currentTimeMillis() - startMs < timeoutMs) {
        rounds++
        // 单轮发现异常只记录，不中断后续轮次。
        try {
            CastingManager.mmupnp.startDiscovery()
        } catch (e: Throwable) {
            Log.e("TTTD-Casting", "mmupnp 搜索异常(第${rounds}波)", e)
        }
        delay(1000)
    }
    val elapsed = System.currentTimeMillis() - startMs
    val mmupnpCount = CastingManager.mmupnp.discoveredDevices().size
    CastingManager._searchInfo.value = "累计 ${CastingManager._devices.value.size} 台（mmupnp $mmupnpCount · ${rounds}波 · 耗时 ${elapsed}ms）"
    Log.i("TTTD-Casting", "search 完成：${CastingManager._searchInfo.value}")
    // The flag is cleared only after the summary text has been written.
    CastingManager._isSearching.value = false
}
