/*
 * Wraps a page of order items that Gson reads from the JSON key "Data".
 */
package cn.fenvavia.tiantiantingdu.data.model

import com.google.gson.annotations.SerializedName

data class OrderPagedResp(
    @SerializedName("Data") val data: List<OrderItemModel>? = null
)
