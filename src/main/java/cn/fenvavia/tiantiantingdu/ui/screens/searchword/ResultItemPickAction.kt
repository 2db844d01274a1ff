/*
 * Binds one search result to the pick callback as a no-argument click action.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.searchword

internal class ResultItemPickAction(
    private val onPick: (SearchWordItem) -> Unit,
    private val item: SearchWordItem,
) : () -> Unit {
    override fun invoke() = onPick(item)
}
