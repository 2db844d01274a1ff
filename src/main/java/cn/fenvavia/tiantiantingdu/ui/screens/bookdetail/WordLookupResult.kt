/*
 * Immutable value holding one word lookup's outcome, with optional identifier, phonetic and voice
 * fields.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/**
 * Only hasLearningData and entries have no defaults, so every caller must pass them.
 */
data class WordLookupResult(
    val wordGuid: String? = null,
    val detailId: Int? = null,
    val hasLearningData: Boolean,
    val phonetic: String? = null,
    val voiceUrl: String? = null,
    val voiceUrlUs: String? = null,
    val voiceUrlEn: String? = null,
    val entries: List<String>,
    val source: String? = null
)
