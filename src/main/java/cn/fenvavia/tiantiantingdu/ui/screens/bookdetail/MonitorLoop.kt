/*
 * Watches one cast request by polling the active engine in a loop and pushing results into shared
 * CastingManager state. The loop keeps local variables alive across rounds, so each round can
 * judge a missing reading against what earlier rounds saw. Each round reads the transport state
 * first and then progress, and checks the request token after each engine call. A stale token
 * therefore ends the work without touching state that a newer cast now owns.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 监视协程（2s 心跳）：每 2 秒经 [CastingManager.activeEngine] 读取传输状态与进度，刷新远端进度，
 * 并用三路探测兜底推进播放结束：
 *  1. **TransportState 兜底**：本次会话见过 `PLAYING` 后，远端回到 `STOPPED/NO_MEDIA_PRESENT`
 *     → 判定播放完成，触发连播。
 *  2. **进度**：刷新远端时长/进度并交 [CastingManager.applyRemainingThresholds] 判读；
 *     结尾处（剩余 ≤8s）读不到进度 → 判定播放完成，触发连播。
 *  3. **心跳超时**：读到过状态后 15s 无任何响应 → [CastingManager.handleDisconnect]。
 *
 * 单轮采样异常被吞掉，下轮重试。
 */
internal suspend fun CoroutineScope.monitorLoop(requestToken: Long) {
    var sawStatus = false           // 本次投屏会话是否读到过状态或进度（=远端曾响应），决定进度缺失时的兜底是否生效
    var lastChangeMs = System.currentTimeMillis()  // 上次读到状态或进度的时刻，用于 15s 心跳超时
    var lastRemaining = Int.MAX_VALUE  // 最近一次读到的剩余时长，用于结尾处进度中断的判定
    var sawPlaying = false  // 本次投屏会话见过 PLAYING（TransportState 兜底须要先播过，防"刚投中"误杀）
    // The loop stops when the coroutine is cancelled, when casting is turned off, or when a newer
    // cast operation has replaced this token.
    while (this.isActive && CastingManager._isCasting.value && CastingManager.castOperations.isCurrent(requestToken)) {
        runCatching {
            val engine = CastingManager.activeEngine
            // 探测一：每轮读取 TransportState（`null` 表读失败→不动作）。
            val remoteState = engine?.getTransportState()
            // 令牌已过期：跳过本轮，由循环条件退出
            if (!CastingManager.castOperations.isCurrent(requestToken)) return@runCatching
            if (remoteState != null) {
                sawStatus = true
                lastChangeMs = System.currentTimeMillis()  // 读到状态 = 有效心跳，重置 15s 超时计时
                when (remoteState.uppercase()) {
                    "PLAYING" -> {
                        sawPlaying = true   // 见过 PLAYING→探测一兜底生效（防刚投中误杀）
                    }
                    "STOPPED", "NO_MEDIA_PRESENT" -> {
                        // 播过后远端停止→判定完成；未播过就停止不误杀
                        if (sawPlaying && !CastingManager.hasEmittedEnd && CastingManager.castOperations.isCurrent(requestToken)) {
                            Log.i("TTTD-Casting", "远端 TransportState=$remoteState（曾 PLAYING）→ 判定播放完成→连播")
                            CastingManager.emitPlaybackEnd(requestToken)
                        }
                    }
                    else -> { /* 其它状态 → 不动作，继续轮询 */ }
                }
            }
            // Progress is read even when the state read failed, so either read alone counts as a
            // heartbeat.
            val pi = engine?.getProgress()
            if (!CastingManager.castOperations.isCurrent(requestToken)) return@runCatching  // 判读前再确认一次令牌
            if (pi != null) {
                sawStatus = true
                lastChangeMs = System.currentTimeMillis()  // 喂心跳超时
                val pos = pi.first
                val dur = pi.second
                // 实时刷新进度到 state（供进度条 / 时间显示）。
                if (dur > 0) CastingManager._remoteDurationSec.value = dur
                if (pos >= 0) CastingManager._remoteTimeSec.value = pos
                // For example, with dur 600 and pos 595, lastRemaining is 5, so a later round
                // without progress counts as the end. If no valid duration has ever been read, the
                // value stays at Int.MAX_VALUE and the end fallback never fires.
                if (dur > 0) lastRemaining = dur - pos
                CastingManager.applyRemainingThresholds(pos, dur, requestToken)
            } else {
                // 读不到进度：不重置心跳计时；远端曾响应过时才做兜底判定。
                if (sawStatus) {
                    // The hasEmittedEnd check keeps later rounds that still lack progress from
                    // emitting the end a second time.
                    if (!CastingManager.hasEmittedEnd && lastRemaining <= 8 && CastingManager.castOperations.isCurrent(requestToken)) {
                        Log.i("TTTD-Casting", "结尾处进度中断（lastRemaining=${lastRemaining}s），判定播放完成→触发连播")
                        CastingManager.emitPlaybackEnd(requestToken)
                    }
                    // 15s 远端无响应 → 判定电视断开，结束监视。
                    if (CastingManager.castOperations.isCurrent(requestToken) && System.currentTimeMillis() - lastChangeMs > 15_000) {
                        Log.w("TTTD-Casting", "心跳超时（15s 无进度响应），判定电视断开")
                        CastingManager.handleDisconnect(requestToken)
                        // runCatching is inline, so this return leaves monitorLoop itself, not
                        // just the current round.
                        return
                    }
                }
            }
        }
        // The delay sits outside runCatching, so a round that fails still waits 2s before it
        // retries.
        delay(2000)
    }
}
