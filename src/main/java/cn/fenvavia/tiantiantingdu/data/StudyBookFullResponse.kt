/*
 * Carries the server's study-book answer: ids, study counts, book details and plan, each nullable
 * with a null default.
 */
package cn.fenvavia.tiantiantingdu.data

data class StudyBookFullResponse(
    val guid: String? = null,
    val fk_book__id: Int? = null,
    val fk_book__guid: String? = null,
    val study_days: Int? = null,
    val study_words: Int? = null,
    val understood_words: Int? = null,
    val book: WordTabBookInfo? = null,
    val study_plan: StudyPlanRaw? = null,
)
