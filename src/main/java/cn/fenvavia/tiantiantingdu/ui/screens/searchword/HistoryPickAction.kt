/*
 * Binds one history entry to the pick callback as a no-argument click action.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.searchword

internal class HistoryPickAction(
    private val onPick: (SearchWordHistoryItem) -> Unit,
    private val item: SearchWordHistoryItem,
) : () -> Unit {
    override fun invoke() = onPick(item)
}
