/*
 * Holds each search section as a nullable SearchSection, null by default.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.search

data class SearchResultsRaw(
    val animation: SearchSection? = null,
    val listenRead: SearchSection? = null,
    val course: SearchSection? = null,
)
