/*
 * Describes one chapter entry, with a fallback id and a display string for the learner count.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/** 章节（目录项）数据模型 */
data class BookChapter(
    val guid: String? = null,
    val name: String? = null,
    val voice_time: Int? = null,
    val video_url: String? = null,
    val video_url_filepath: String? = null,
    val content_url_filepath: String? = null,
    val learners: Int? = null,
    val duration: Any? = null,
    val sort_index: Int? = null
) {
    /** 唯一标识，无 guid 时降级为 hashCode */
    val id: String get() = guid ?: hashCode().toString()
    /**
     * Above ten thousand, the count shows as ten-thousands with one digit: 12345 gives "1.2万".
     * Exactly 10000 stays "10000", and zero or less gives null.
     */
    val playCount: String? get() = learners?.let { n ->
        when {
            n <= 0 -> null
            n > 10000 -> "${n / 10000}.${n % 10000 / 1000}万"
            else -> n.toString()
        }
    }
}
