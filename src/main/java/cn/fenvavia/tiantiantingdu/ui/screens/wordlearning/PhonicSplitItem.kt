/*
 * One phonics split: letters, color, symbol, shown symbol and file, all defaulting empty.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

data class PhonicSplitItem(
    val wordsLetter: String = "",
    val wordsSymbolColor: String = "",
    val letterSymbol: String = "",
    val letterSymbolShow: String = "",
    val letterSymbolFile: String = ""
)
