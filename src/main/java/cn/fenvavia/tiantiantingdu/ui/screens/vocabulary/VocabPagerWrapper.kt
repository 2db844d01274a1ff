/*
 * Holds the nested pager object of a paged vocabulary response, mapping the capitalised JSON keys
 * Data, TotalPage, TotalNum, PageIndex and PageSize onto nullable fields.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.vocabulary

import com.google.gson.annotations.SerializedName

data class VocabPagerWrapper(
    @SerializedName("Data") val data: List<VocabWordModel>? = null,
    @SerializedName("TotalPage") val totalPage: Int? = null,
    @SerializedName("TotalNum") val totalNum: Int? = null,
    @SerializedName("PageIndex") val pageIndex: Int? = null,
    @SerializedName("PageSize") val responsePageSize: Int? = null
) {
}
