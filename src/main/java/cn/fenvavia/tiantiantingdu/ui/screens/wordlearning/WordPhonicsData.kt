/*
 * Holds a word's phonics letter groups and an optional audio URL.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

data class WordPhonicsData(
    val letterSplitDataList: List<PhonicsLetterGroup>? = null,
    val voiceUrl: String? = null,
)
