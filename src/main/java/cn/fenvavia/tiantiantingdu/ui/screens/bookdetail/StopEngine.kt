package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/**
 * 停止投屏：走引擎的 control(STOP)。
 */
internal suspend fun stopEngine(engine: CastingEngine): Boolean = engine.control(CastControl.STOP)
