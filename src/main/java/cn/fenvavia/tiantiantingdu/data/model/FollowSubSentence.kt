package cn.fenvavia.tiantiantingdu.data.model

/**
 * 跟读课分级句子
 */
data class FollowSubSentence(
    val id: Int? = null,
    val guid: String? = null,
    val name_en: String? = null,
    val name_cn: String? = null,
    val voice_us_url_filepath: String? = null
)
