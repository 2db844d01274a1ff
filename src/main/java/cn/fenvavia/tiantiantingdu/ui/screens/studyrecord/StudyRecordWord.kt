/*
 * Models one word's study record, and every field defaults to null, so partially filled records
 * still construct.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studyrecord

data class StudyRecordWord(
    val guid: String? = null,
    val fk_user__guid: String? = null,
    val word_name: String? = null,
    val action: String? = null,
    val isunderstood: Int? = null,
    val fk_book__id: Int? = null,
    val fk_book_unit_word_detail__id: Int? = null,
    val book_unit_word_detail: StudyRecordDetail? = null,
) {
    /**
     * Null when the detail is missing or has no guid.
     */
    val detailGuid: String? get() = book_unit_word_detail?.guid
}
