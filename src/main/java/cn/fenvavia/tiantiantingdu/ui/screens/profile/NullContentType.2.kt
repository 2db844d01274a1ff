/*
 * A single shared one-argument function that ignores its argument and always returns null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import kotlin.jvm.internal.Lambda

object NullContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? { return null }
}
