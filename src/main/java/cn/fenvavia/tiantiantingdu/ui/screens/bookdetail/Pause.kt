/*
 * Sends PAUSE to the active engine and does nothing when there is none; a false result is logged,
 * reported and shown as an error toast.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.util.Log

import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

suspend fun pause() {
    val engine = CastingManager.activeEngine ?: return
    val ok = engine.control(CastControl.PAUSE)
    if (!ok) {
        Log.w("TTTD-Casting", "投屏暂停指令下发失败：${engine.name}")
        CastingManager.reportControlFailure("control_pause", engine.name)
        ToastManager.error("电视未响应暂停指令，可尝试重新投屏")
    }
}
