/*
 * Sends STOP to CastingManager's active engine and passes back that engine's control result.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/**
 * 停止当前激活引擎。
 * @return 引擎的控制结果；无激活引擎时为 true。
 */
internal suspend fun stopActiveEngine(): Boolean {
    return CastingManager.activeEngine?.control(CastControl.STOP) ?: true
}
