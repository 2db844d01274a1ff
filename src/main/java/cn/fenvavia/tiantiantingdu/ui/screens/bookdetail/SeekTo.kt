/*
 * Asks the active engine to seek to positionSec seconds and does nothing without one; on a false
 * result it logs, reports "control_seek" with the position as a string, and toasts an error.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.util.Log

import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

/**
 * 跳转到指定位置。
 */
suspend fun seekTo(positionSec: Int) {
    val engine = CastingManager.activeEngine ?: return
    val ok = engine.seek(positionSec)
    if (!ok) {
        Log.w(
            "TTTD-Casting",
            "投屏跳转指令下发失败：${engine.name}, positionSec=$positionSec",
        )
        CastingManager.reportControlFailure(
            "control_seek",
            engine.name,
            mapOf("positionSec" to positionSec.toString()),
        )
        ToastManager.error("这台电视不支持跳转，或未响应跳转指令")
    }
}
