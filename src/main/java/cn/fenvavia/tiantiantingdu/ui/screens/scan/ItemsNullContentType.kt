/*
 * Ignores its argument and always returns null for any input.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

/** 列表项默认的contentType：不声明内容类型。 */
object ItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(contentType: Any?): Nothing? = null
}
