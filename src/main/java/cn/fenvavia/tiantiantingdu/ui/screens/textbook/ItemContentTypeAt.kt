package cn.fenvavia.tiantiantingdu.ui.screens.textbook

/**
 * items() contentType 参数：按 index 取对应 item 的 contentType
 */
internal class ItemContentTypeAt(
    private val contentType: Any?.() -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Items returning equal contentType can reuse each other's composition; index must be in
     * range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
