/*
 * Holds one example sentence: its text, coloured pieces, meaning, two voice fields and source;
 * every field is nullable and defaults to null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

data class WESentence(
    val bookFlg: Int? = null,
    val wordRelatedSentences: String? = null,
    val textList: List<WEColorText>? = null,
    val wordColorSentences: String? = null,
    val wordRelatedSentencesMean: String? = null,
    val wordRelatedSentencesVoiceEn: String? = null,
    val wordRelatedSentencesVoiceUs: String? = null,
    val source: String? = null,
)
