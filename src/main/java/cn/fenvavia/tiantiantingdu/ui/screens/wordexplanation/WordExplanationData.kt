/*
 * Immutable holder for one word's explanation content: pronunciation and media strings, meaning,
 * sentence, tense, phrase and derivative lists, plus affix and exam objects.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

/**
 * Every property is nullable and defaults to null, so callers can set any subset by named
 * arguments and must null-check each field before reading it.
 */
data class WordExplanationData(
    val wordName: String? = null,
    val wordSymbolEn: String? = null,
    val wordSymbolUs: String? = null,
    val wordVoiceEn: String? = null,
    val wordVoiceUs: String? = null,
    val wordImg: String? = null,
    val wordVideo: String? = null,
    val splitNum: Int? = null,
    val wordDictionaryMeaningsData: List<WEMeaning>? = null,
    val affixData: WEAffix? = null,
    val sentencesData: List<WESentence>? = null,
    val tensesData: List<WETense>? = null,
    val phrasesData: List<WEPhrase>? = null,
    val storyData: String? = null,
    val derivativesData: List<WEDerivative>? = null,
    val wordExam: WEExam? = null,
)
