/*
 * Maps a list index to a key by passing items[index] to key; an index outside the list throws.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import kotlin.jvm.internal.Lambda

class ItemKeyLambda(private val key: (Any?) -> Any?, private val items: kotlin.collections.List<Any?>) :
    Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
