/*
 * A click handler that reports its fixed tabIndex to onSelect each time it is invoked.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

private class WordTabBarSelectAction(
    private val onSelect: (Int) -> Unit,
    private val tabIndex: Int,
) : Function0<Unit> {
    override operator fun invoke() {
        onSelect(tabIndex)
    }
}
