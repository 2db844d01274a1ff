package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

// Content type used for lazy list items when none is given
object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
