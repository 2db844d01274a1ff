/*
 * Immutable holder of a letter's symbol, color and voice strings; every constructor argument is
 * optional.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

data class SyllableLetter(
    val wordsLetter: String = "",
    val wordsSymbolColor: String = "",
    val letterSymbol: String = "",
    val letterSymbolShow: String = "",
    val letterVoice: String = "",
    val letterSymbolFile: String = ""
)
