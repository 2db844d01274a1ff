/*
 * File-private envelope with only nullable code, msg and isok fields and no data payload.
 */
package cn.fenvavia.tiantiantingdu.data.net

private data class EnvelopeLight(val code: Int? = null, val msg: String? = null, val isok: Boolean? = null)
