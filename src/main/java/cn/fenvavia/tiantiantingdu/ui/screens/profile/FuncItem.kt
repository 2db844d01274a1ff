package cn.fenvavia.tiantiantingdu.ui.screens.profile

/** 功能项 */
data class FuncItem(val key: String, val label: String, val iconRes: Int)
