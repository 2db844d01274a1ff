package cn.fenvavia.tiantiantingdu.core.update

/** Pending update prompt; a null state means none is showing. */
data class UpdateState(val info: AppUpdateInfo, val force: Boolean)
