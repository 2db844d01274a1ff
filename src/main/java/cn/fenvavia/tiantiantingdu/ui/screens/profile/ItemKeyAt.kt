/*
 * Adapts an element-based key function to an index-based lookup over items.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

/** [items] 按下标取列表元素的 key。 */
private class ItemKeyAt(private val key: (AddressItem) -> Any, private val items: List<AddressItem>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
