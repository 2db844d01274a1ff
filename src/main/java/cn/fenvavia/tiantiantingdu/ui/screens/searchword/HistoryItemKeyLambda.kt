/*
 * Turns an (index, entry) key function into a key lookup by index over the history list.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.searchword

internal class HistoryItemKeyLambda(
    private val key: (Int, SearchWordHistoryItem) -> Any,
    private val items: List<SearchWordHistoryItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
