/*
 * Describes a course by title, description, cover and lesson count, all nullable.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class CourseModel(
    val guid: String? = null,
    val title: String? = null,
    val description: String? = null,
    val cover_url: String? = null,
    val total_lessons: Int? = null
)
