/*
 * Supplies a content type lookup by index that gives null for each history row.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.searchword

internal class NoContentTypeFunction(
    private val items: List<SearchWordHistoryItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val unusedItem = items[index]
        return null
    }
}
