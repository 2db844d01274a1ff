/*
 * A page of books read by Gson, which accepts either capitalized or lowercase keys for its list
 * and totals.
 */
package cn.fenvavia.tiantiantingdu.data.model

import com.google.gson.annotations.SerializedName

data class BookPagedResponse(
    @SerializedName("Data")
    val data: List<BookItemModel>? = null,
    val list: List<BookItemModel>? = null,
    @SerializedName("TotalNum")
    val totalNum: Int? = null,
    val total: Int? = null,
    @SerializedName("PageIndex")
    val pageIndex: Int? = null,
    @SerializedName("PageSize")
    val pageSize: Int? = null,
) {
    /**
     * Data wins over list, and when neither is present the result is an empty list, not null.
     */
    val items: List<BookItemModel>
        get() = data ?: list ?: emptyList()
}
