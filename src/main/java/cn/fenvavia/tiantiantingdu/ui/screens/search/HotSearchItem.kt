/*
 * Holds one hot-search entry; every field is nullable, defaulting to null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.search

data class HotSearchItem(
    val keyword: String? = null,
    val rank: Int? = null,
    val isHot: Boolean? = null,
)
