/*
 * Describes a course's title, description, cover_url and total_lessons beside its chapters; any
 * field left unset stays null.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class CourseDetailFlat(
    val title: String? = null,
    val description: String? = null,
    val cover_url: String? = null,
    val total_lessons: Int? = null,
    val chapters: List<CourseChapterModel>? = null
)
