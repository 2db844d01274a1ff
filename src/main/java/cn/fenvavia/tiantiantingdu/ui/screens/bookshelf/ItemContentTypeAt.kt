/*
 * Turns an item-to-content-type function into an index-based one over a fixed list.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookshelf

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
