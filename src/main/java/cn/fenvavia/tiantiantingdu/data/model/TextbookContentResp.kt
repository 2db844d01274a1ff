/*
 * Holds a title and a list of ContentUnit entries, both defaulting to null.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class TextbookContentResp(
    val title: String? = null,
    val textbook_uints: List<ContentUnit>? = null,
)
