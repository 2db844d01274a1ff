/*
 * Turns a per-entry key function into an index lookup on items; an out-of-range index throws.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub

class ChapterListKey(
    private val key: ((PlayerHub.ChapterEntry) -> Any),
    private val items: List<PlayerHub.ChapterEntry>,
) : ((Int) -> Any) {

    override fun invoke(index: Int): Any =
        key.invoke(items[index])

}
