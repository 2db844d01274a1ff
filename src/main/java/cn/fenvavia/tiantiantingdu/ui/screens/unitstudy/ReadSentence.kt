/*
 * A sentence record whose four fields are all nullable and default to null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

data class ReadSentence(
    val guid: String? = null,
    val name_en: String? = null,
    val name_cn: String? = null,
    val voice_us_url_filepath: String? = null
)
