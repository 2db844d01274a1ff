/*
 * Word entry whose nullable guid alone feeds the unit study queue.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitselection

data class UnitWordRawForUnitSelection(
    val guid: String? = null
)
