/*
 * Holds a word-list response whose words may arrive under items, list or the JSON key Data; each
 * list is nullable.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitselection

import com.google.gson.annotations.SerializedName

data class UnitWordListRawForUnitSelection(
    val items: List<UnitWordRawForUnitSelection>? = null,
    val list: List<UnitWordRawForUnitSelection>? = null,
    @SerializedName("Data") val Data: List<UnitWordRawForUnitSelection>? = null
)
