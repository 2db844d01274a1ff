package cn.fenvavia.tiantiantingdu.ui.screens.profile

/** 系统列表项定义 */
private data class SystemItem(
    val key: String,
    val label: String,
    val iconRes: Int,
    val danger: Boolean,
)
