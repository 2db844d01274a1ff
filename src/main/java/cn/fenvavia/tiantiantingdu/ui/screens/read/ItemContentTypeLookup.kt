/*
 * Turns a list index into a content type by applying contentType to the item at that index in
 * items.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

public class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<FollowItem>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
