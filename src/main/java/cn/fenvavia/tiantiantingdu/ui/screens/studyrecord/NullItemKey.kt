/*
 * A shared key function that ignores its argument and always returns null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studyrecord

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
