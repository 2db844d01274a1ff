/*
 * Generic response envelope; code defaults to 1, other fields to null.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class ApiResponse<T>(
    val code: Int = 1,
    val data: T? = null,
    val msg: String? = null,
    val isok: Boolean? = null
)
