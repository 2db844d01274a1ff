/*
 * Pairs a section's nullable total count with its nullable hit list.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.search

data class SearchSection(
    val total: Int? = null,
    val list: List<SearchResultItem>? = null,
)
