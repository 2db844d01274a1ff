/*
 * Groups search hits by section; each list defaults to empty, not null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.search

data class SearchResults(
    val animation: List<SearchResultItem> = emptyList(),
    val listenRead: List<SearchResultItem> = emptyList(),
    val course: List<SearchResultItem> = emptyList(),
)
