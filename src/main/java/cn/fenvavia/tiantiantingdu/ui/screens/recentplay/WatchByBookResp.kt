/*
 * Response holding an optional list of per-book watch records and a total, both null by default.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.recentplay

data class WatchByBookResp(
    val list: List<BookWatchRecord>? = null,
    val total: Int? = null,
)
