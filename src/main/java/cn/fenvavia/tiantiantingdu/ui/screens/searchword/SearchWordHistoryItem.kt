/*
 * Holds one history word, where every field except symbolUs defaults to an empty string.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.searchword

data class SearchWordHistoryItem(
    val guid: String = "",
    val name: String = "",
    val translation: String = "",
    val symbolUs: String? = null,
)
