/*
 * Reads the row's item, so an out-of-range index throws, then gives every row a null content type.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

class SentenceListContentType(
    private val items: List<LyricItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
