/*
 * Turns a list index into a content type by passing the item at that index to contentType.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import kotlin.jvm.internal.Lambda

// items 的 contentType
class FollowSquareItemsDefault7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
