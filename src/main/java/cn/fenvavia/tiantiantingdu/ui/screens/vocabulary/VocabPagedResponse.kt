package cn.fenvavia.tiantiantingdu.ui.screens.vocabulary

import com.google.gson.annotations.SerializedName

/**
 * 生词本分页数据
 * 兼容两种字段结构：
 *   结构A: { "Data": [...], "TotalPage": ..., "TotalNum": ... } （扁平）
 *   结构B: { "pager": { "Data": [...], ... } } （嵌套）
 */
data class VocabPagedResponse(
    @SerializedName("Data") val data: List<VocabWordModel>? = null,
    val pager: VocabPagerWrapper? = null,
    @SerializedName("TotalPage") val totalPage: Int? = null,
    @SerializedName("TotalNum") val totalNum: Int? = null,
    @SerializedName("PageIndex") val pageIndex: Int? = null,
    @SerializedName("PageSize") val responsePageSize: Int? = null
) {
}
