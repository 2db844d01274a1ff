/*
 * Bundles one word's text, pronunciation, syllable, phonics, IPA, example-sentence and choice data
 * into a single value with defaults for every field.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

/**
 * Because every parameter has a default, WordLearningData() with no arguments is valid. The var
 * fields can be reassigned after construction, and data-class equality and copy() include them.
 */
data class WordLearningData(
    val guid: String = "",
    val id: Int? = null,
    val bookId: Int? = null,
    val wordName: String = "",
    val wordSymbolUs: String? = null,
    val wordSymbolEn: String? = null,
    val wordBookTranslate: String = "",
    var wordBookTranslateList: List<String> = emptyList(),
    val wordsImage: String? = null,
    val wordVoiceEn: String? = null,
    val wordVoiceUs: String? = null,
    var enSyllableSplitData: List<SyllableLetter> = emptyList(),
    var enSyllableSplitPhonicsData: List<PhonicsLetter> = emptyList(),
    var phonicsSplitData: List<SyllableLetter> = emptyList(),
    var syllableWordVoice: String? = null,
    var phonicsWordVoice: String? = null,
    var enIpaDataList: List<IpaBlock> = emptyList(),
    var bookWordsSentencesDataList: List<ExampleSentence> = emptyList(),
    var choiceOptions: List<WordChoiceOption> = emptyList(),
    var availability: LearningAvailability = LearningAvailability(true, false, false, false, false, true)
)
