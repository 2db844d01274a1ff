/*
 * Turns a per-item content type function into a lookup by index over the result list.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.searchword

internal class ResultItemContentTypeLambda(
    private val contentType: (SearchWordItem) -> Any?,
    private val items: List<SearchWordItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
