package cn.fenvavia.tiantiantingdu.ui.screens.profile

/** 邀请记录 */
data class InviteRecord(val userName: String, val date: String, val reward: Double)
