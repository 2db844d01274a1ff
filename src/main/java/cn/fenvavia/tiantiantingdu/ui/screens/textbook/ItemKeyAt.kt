package cn.fenvavia.tiantiantingdu.ui.screens.textbook

/**
 * items() key 参数：按 index 取对应 item 的 key
 */
internal class ItemKeyAt(
    private val key: Any?.() -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Keys must be unique across items or the lazy grid throws; index must be within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
