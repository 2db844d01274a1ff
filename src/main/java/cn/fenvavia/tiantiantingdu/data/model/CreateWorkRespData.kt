/*
 * Creation result: guid, status and reused flag, each nullable, defaulting to null.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class CreateWorkRespData(
    val guid: String? = null,
    val status: Int? = null,
    val reused: Boolean? = null
)
