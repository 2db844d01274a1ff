/*
 * Holds one unit tab's nullable id, plus its guid and title.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

data class UnitTabItem(
    val id: Int?,
    val guid: String,
    val title: String,
)
