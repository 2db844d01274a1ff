/*
 * Turns a list index into a key by passing the item at that index to key.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import kotlin.jvm.internal.Lambda

// items 的 key
class FollowSquareItemsDefault6(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
