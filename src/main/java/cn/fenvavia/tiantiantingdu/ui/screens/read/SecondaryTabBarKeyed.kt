/*
 * Turns a list index into a key by passing both the index and its item to key.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import kotlin.jvm.internal.Lambda

class SecondaryTabBarKeyed(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
