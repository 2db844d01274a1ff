/*
 * Ignores its argument and returns null for every input.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

public class NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
