/*
 * Holds one chapter's guid, name, two file paths and learner count; each may be null.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class ChapterModel(
    val guid: String? = null,
    val name: String? = null,
    val content_url_filepath: String? = null,
    val video_url_filepath: String? = null,
    val learners: Int? = null
)
