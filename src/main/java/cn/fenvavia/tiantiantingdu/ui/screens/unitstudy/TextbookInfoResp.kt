/*
 * Holds an optional list of raw unit records, null by default.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

data class TextbookInfoResp(
    val textbook_uints: List<TextbookUintRaw>? = null
)
