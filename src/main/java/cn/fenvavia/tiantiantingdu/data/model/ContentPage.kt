/*
 * Groups a page's list of ContentSentence items with its id, guid and name; every field defaults
 * to null.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class ContentPage(
    val id: Int? = null,
    val guid: String? = null,
    val name: String? = null,
    val sentences: List<ContentSentence>? = null
)
