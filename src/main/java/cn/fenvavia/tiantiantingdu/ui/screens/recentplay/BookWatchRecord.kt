package cn.fenvavia.tiantiantingdu.ui.screens.recentplay

/**
 * 对应 GET /WatchRecord/GetWatchByBook 的一条 item（聚合到书籍粒度）。
 */
data class BookWatchRecord(
    val bookGuid: String? = null,
    val bookName: String? = null,
    val coverPic: String? = null,
    val totalDuration: Int? = null,
    val lastWatchTime: String? = null,
)
