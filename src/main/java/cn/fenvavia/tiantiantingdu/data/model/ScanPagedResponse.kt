/*
 * Gson reads a paged response: the "Data" array fills data and "TotalNum" fills total, each null
 * when missing.
 */
package cn.fenvavia.tiantiantingdu.data.model

import com.google.gson.annotations.SerializedName

data class ScanPagedResponse(
    @SerializedName("Data") val data: List<ScanTextbookItem>? = null,
    @SerializedName("TotalNum") val total: Int? = null,
)
