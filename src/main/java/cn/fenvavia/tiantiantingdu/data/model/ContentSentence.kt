/*
 * Holds one sentence's name_en and name_cn text with its id and guid; each defaults to null.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class ContentSentence(
    val id: Int? = null,
    val guid: String? = null,
    val name_en: String? = null,
    val name_cn: String? = null
)
