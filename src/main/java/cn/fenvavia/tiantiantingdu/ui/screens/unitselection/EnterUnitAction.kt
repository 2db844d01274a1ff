/*
 * Turns a call to enterUnit, with a fixed view model, book id and unit, into a no-argument click
 * handler.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitselection

internal class EnterUnitAction(
    private val vm: UnitSelectionViewModel,
    private val bookId: Int,
    private val unit: UnitSelectionItem
) : () -> Unit {
    override fun invoke() {
        enterUnit(vm, bookId, unit)
    }

}
