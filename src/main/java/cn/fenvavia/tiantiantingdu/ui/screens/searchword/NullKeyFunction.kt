/*
 * A key function that returns null for whatever value it is given.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.searchword

internal object NullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
