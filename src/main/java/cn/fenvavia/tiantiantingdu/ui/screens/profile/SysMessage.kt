package cn.fenvavia.tiantiantingdu.ui.screens.profile

/** 系统消息 */
private data class SysMessage(
    val title: String,
    val content: String,
    val date: String,
    var isRead: Boolean,
)
