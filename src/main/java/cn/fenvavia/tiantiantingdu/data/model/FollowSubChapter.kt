package cn.fenvavia.tiantiantingdu.data.model

/**
 * 跟读课分级章节
 */
data class FollowSubChapter(
    val id: Int? = null,
    val guid: String? = null,
    val name: String? = null,
    val textbook_uint_page_sentences: List<FollowSubSentence>? = null
)
