/*
 * Wraps a nullable list of hot-search entries, defaulting to null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.search

data class HotSearchRaw(
    val list: List<HotSearchItem>? = null,
)
