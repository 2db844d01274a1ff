/*
 * Binds index to onSelect as a no-argument click handler.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

internal class SecondaryTabBarSelect(
    private val onSelect: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onSelect(index)
    }
}
