/*
 * Adapts an index-and-item key function into an index-only lookup over the list.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

class SentenceListItemKey(
    private val key: (Int, LyricItem) -> Any,
    private val items: List<LyricItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
