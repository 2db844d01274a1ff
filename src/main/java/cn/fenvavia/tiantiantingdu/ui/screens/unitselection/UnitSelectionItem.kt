/*
 * Holds one unit's id, guid, name, word count and learned count, all non-null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitselection

data class UnitSelectionItem(
    val id: Int,
    val guid: String,
    val name: String,
    val wordCount: Int,
    val learnedCount: Int
)
