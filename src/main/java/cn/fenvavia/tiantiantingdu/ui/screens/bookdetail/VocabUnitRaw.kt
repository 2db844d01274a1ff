/*
 * Holds one book unit as returned by the unit-list request.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

data class VocabUnitRaw(val id: Int? = null, val guid: String? = null, val name: String? = null)
