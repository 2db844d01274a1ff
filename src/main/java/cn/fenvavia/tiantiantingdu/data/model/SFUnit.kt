/*
 * Holds an id, guid, name and fk_book__id, each defaulting to null.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class SFUnit(
    val id: Int? = null,
    val guid: String? = null,
    val name: String? = null,
    val fk_book__id: Int? = null
)
