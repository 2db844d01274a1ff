/*
 * Reads a unit list from either a "list" or a "Data" field.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitselection

import com.google.gson.annotations.SerializedName

data class UnitListRaw(
    val list: List<UnitRaw>? = null,
    @SerializedName("Data")
    val Data: List<UnitRaw>? = null
)
