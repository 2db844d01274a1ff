/*
 * Holds one phonics letter entry; every field is a nullable String defaulting to null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

data class PhonicsLetterItem(
    val wordsLetter: String? = null,
    val letterSymbol: String? = null,
    val letterSymbolShow: String? = null,
    val letterSymbolFile: String? = null,
    val searchWordsLetter: String? = null,
    val wordsSymbolColor: String? = null
)
