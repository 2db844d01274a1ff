/*
 * Adapts a per-entry content-type function to an index-based one by passing items[index]; index
 * must lie within items.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub

class ChapterListContentType(
    private val contentType: ((PlayerHub.ChapterEntry) -> Any?),
    private val items: List<PlayerHub.ChapterEntry>,
) : ((Int) -> Any?) {

    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])

}
