/*
 * Adapts an element-based contentType function to the index-based form that lazy items expect.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

/** [items] contentType 委托到列表元素。 */
private class ItemContentTypeAt(private val contentType: (AddressItem) -> Any?, private val items: List<AddressItem>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
