package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/**
 * Only hasLearningData and entries must always be set; omitted detailId stays null.
 */
data class WordLookupResult(
    val wordGuid: String?,
    val detailId: Int? = null,
    val hasLearningData: Boolean,
    val phonetic: String?,
    val voiceUrl: String?,
    val voiceUrlUs: String?,
    val voiceUrlEn: String?,
    val entries: List<String>,
    val source: String?
)
