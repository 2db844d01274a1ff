/*
 * Follows the same flow as pause, but sends PLAY and reports under "control_play".
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.util.Log

import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

suspend fun play() {
    val engine = CastingManager.activeEngine ?: return
    val ok = engine.control(CastControl.PLAY)
    if (!ok) {
        Log.w("TTTD-Casting", "投屏播放指令下发失败：${engine.name}")
        CastingManager.reportControlFailure("control_play", engine.name)
        ToastManager.error("电视未响应播放指令，可尝试重新投屏")
    }
}
