/*
 * Carries a chapter's title, sort_index and CourseLessonModel list; all fields default to null.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class CourseChapterModel(
    val guid: String? = null,
    val title: String? = null,
    val sort_index: Int? = null,
    val lessons: List<CourseLessonModel>? = null
)
