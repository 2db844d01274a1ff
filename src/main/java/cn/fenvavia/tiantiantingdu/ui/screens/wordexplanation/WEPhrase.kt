/*
 * Holds wordPhrase, wordMeaning, wordVoiceEn and wordVoiceUs as nullable strings that default to
 * null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

data class WEPhrase(
    val wordPhrase: String? = null,
    val wordMeaning: String? = null,
    val wordVoiceEn: String? = null,
    val wordVoiceUs: String? = null,
)
