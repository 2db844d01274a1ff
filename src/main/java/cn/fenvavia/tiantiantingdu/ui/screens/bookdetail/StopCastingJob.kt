/*
 * Sends a stop command to the remote device with a time limit, then applies the outcome to
 * CastingManager only if this request's token is still current. On success it resets the cast
 * state and can hand the position back to local playback. On failure it keeps the session and
 * reports an error.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import cn.fenvavia.tiantiantingdu.core.feedback.FeedbackLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 停止投屏协程体：向远端发送停止（3s 超时），成功则重置投屏状态并按需回本地续播，
 * 失败则保持投屏会话并给出失败反馈。
 *
 * [requestToken] 由调用方在发起停止时捕获；若期间令牌已变（被新操作接管），不做任何状态变更。
 */
internal suspend fun CoroutineScope.stopCastingJob(
    requestToken: Long,
    resumeLocalPlayback: Boolean,
    resumePositionSec: Int,
    engine: CastingEngine?,
    deviceName: String,
) {
    // ok is true when there is no engine; otherwise it is the control result. A timeout gives null
    // and then false, and a thrown error also gives false.
    val ok = try {
        withTimeoutOrNull(3_000) {
            engine?.control(CastControl.STOP) ?: true
        } ?: false
    } catch (e: Throwable) {
        false
    }
    // 竞态守卫：发完停止命令后若期间被新投屏接管（令牌变了），不重置新投屏的状态（_isCasting 等），
    // 也不触发本地续播。
    if (!CastingManager.castOperations.isCurrent(requestToken)) return
    if (ok) {
        // 停止投屏 → 按需回到本地继续播放
        CastingManager.resetCastingState(true)
        if (resumeLocalPlayback) {
            CastingManager.onCastingStopped?.invoke("已停止投屏", resumePositionSec)
        }
    } else {
        // 停止投屏失败：不回本地，保持投屏会话，给出明确失败反馈并附设备信息。
        CastingManager._isCasting.value = (engine != null)
        // The device line is added only when a name is known.
        val detail = buildString {
            append("停止投屏失败")
            if (deviceName.isNotEmpty()) append("\n设备：").append(deviceName)
            append("\n电视可能仍在播放，请重试停止")
        }
        CastingManager._castError.value = detail
        // 结构化埋点：停止投屏失败，电视可能仍在播。
        FeedbackLogger.logCastError("stop", "停止投屏失败", mapOf("deviceName" to deviceName))
    }
}
