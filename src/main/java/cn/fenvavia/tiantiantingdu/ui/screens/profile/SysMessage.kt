package cn.fenvavia.tiantiantingdu.ui.screens.profile

/** 系统消息 */
internal data class SysMessage(
    val title: String,
    val content: String,
    val date: String,
    var isRead: Boolean,
)
