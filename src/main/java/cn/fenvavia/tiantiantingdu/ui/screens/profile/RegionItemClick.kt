/*
 * A zero-argument click handler that passes its stored item string to onSelect each time it is
 * invoked.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

internal class RegionItemClick(private val onSelect: (String) -> Unit, private val item: String) : () -> Unit {
    override fun invoke() { this.onSelect(item) }
}
