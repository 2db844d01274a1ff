/*
 * Turns an item-to-key function into an index-based one, so an index outside the list throws.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookshelf

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
