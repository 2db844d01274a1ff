/*
 * Holds one word's display data for the study games, with syllables and syllableVoices matched by
 * index. letters is rebuilt on each access by splitting name into single characters.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studygames

data class StudyGameWord(
    val detailGuid: String,
    val detailId: Int,
    val bookId: Int,
    val name: String,
    val translation: String,
    val voiceUrl: String?,
    val symbolEn: String?,
    /** 音节列表（如 ["Mon", "day"]）；空表示没有数据 */
    val syllables: List<String> = emptyList(),
    /** 与 syllables 索引对齐的单音节发音 URL；没数据时是空串 */
    val syllableVoices: List<String> = emptyList()
) {
    /** 逐字母拆分 */
    val letters: List<String>
        get() = name.map { it.toString() }
}
