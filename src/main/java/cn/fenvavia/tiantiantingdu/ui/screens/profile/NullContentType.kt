package cn.fenvavia.tiantiantingdu.ui.screens.profile

/** [items] 的默认 contentType，始终为 null。 */
private object ProfileNullContentType : (Any?) -> Any? {
    /**
     * Every row gets the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
