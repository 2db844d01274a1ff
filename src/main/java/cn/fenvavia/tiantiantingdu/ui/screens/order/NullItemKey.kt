package cn.fenvavia.tiantiantingdu.ui.screens.order

// Default lazy-list key/content type: none.
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Null makes the lazy list key items by position and use one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
