/*
 * Turns a per-item key function into a key lookup by index over the result list.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.searchword

internal class ResultItemKeyLambda(
    private val key: (SearchWordItem) -> Any,
    private val items: List<SearchWordItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
