/*
 * Exception for API failures, carrying a code (default 1) and an optional raw response body.
 */
package cn.fenvavia.tiantiantingdu.data.net

class ApiException(message: String, val code: Int = 1, val rawBody: String? = null) : Exception(message)
