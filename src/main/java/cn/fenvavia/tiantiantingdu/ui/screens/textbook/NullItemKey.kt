package cn.fenvavia.tiantiantingdu.ui.screens.textbook

/**
 * items() contentType 参数默认值：对任意 item 返回 null
 */
internal object NullItemKey : Function1<Any?, Any?> {
    /**
     * Null contentType puts every cell in one shared reuse group.
     */
    override fun invoke(item: Any?): Any? = null
}
