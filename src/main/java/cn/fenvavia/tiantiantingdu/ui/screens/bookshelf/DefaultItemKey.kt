/*
 * Item key function that returns null for every item, ignoring its argument.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookshelf

class DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
