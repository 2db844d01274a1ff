/*
 * Holds a unit tab's id, guid, name and title, each nullable and defaulting to null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

data class UnitTabRaw(
    val id: Int? = null,
    val guid: String? = null,
    val name: String? = null,
    val title: String? = null,
)
