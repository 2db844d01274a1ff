/*
 * Page fields that are all nullable and default to null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

data class ReadPageRaw(
    val guid: String? = null,
    val name: String? = null,
    val textbook_uint_page_sentences: List<ReadSentence>? = null
)
