/*
 * Holds one study-game word as nullable data, nested from book detail down to a list of per-letter
 * syllable pieces, each with a voice value.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studygames

/**
 * Every property defaults to null, so an instance can be built with any subset of fields set.
 */
internal data class StudyGameWordDTO(
    val guid: String? = null,
    val id: Int? = null,
    val name: String? = null,
    val translation: String? = null,
    val voice_en_url_filepath: String? = null,
    val voice_us_url_filepath: String? = null,
    val symbol_en: String? = null,
    val symbol_us: String? = null,
    val fk_book__id: Long? = null,
    val book_unit_word_detail_Json: BookFkInfo? = null,
) {
    data class BookFkInfo(
        val en_syllable_split_data: SyllableSplit? = null,
    )
    data class SyllableSplit(
        val letterSplitDataList: List<LetterSplit>? = null,
    )
    data class LetterSplit(
        val wordsLetter: String? = null,
        val letterVoice: String? = null,
    )
}
