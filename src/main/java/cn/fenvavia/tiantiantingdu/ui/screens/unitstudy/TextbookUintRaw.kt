/*
 * A raw unit record whose fields are all nullable and default to null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

data class TextbookUintRaw(
    val id: Int? = null,
    val guid: String? = null,
    val name: String? = null,
    val title: String? = null,
)
