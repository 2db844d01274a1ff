/*
 * Maps a list index to a content type by passing items[index] to contentType; an index outside the
 * list throws.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import kotlin.jvm.internal.Lambda

class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: kotlin.collections.List<Any?>) :
    Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
