/*
 * Generic response envelope: code defaults to 1, while data, msg and isok default to null.
 */
package cn.fenvavia.tiantiantingdu.data.net

data class ApiResponseTyped<T>(
    val code: Int = 1,
    val data: T? = null,
    val msg: String? = null,
    val isok: Boolean? = null
)
