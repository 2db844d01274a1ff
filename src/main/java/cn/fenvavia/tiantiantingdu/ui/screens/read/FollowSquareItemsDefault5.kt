/*
 * A one-argument function that ignores its input and always returns null, shared through INSTANCE.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import kotlin.jvm.internal.Lambda

class FollowSquareItemsDefault5 : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = FollowSquareItemsDefault5()
    }
}
