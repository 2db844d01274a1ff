/*
 * Turns a list index into a key by applying key to the item at that index in items.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

public class ItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<FollowItem>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
