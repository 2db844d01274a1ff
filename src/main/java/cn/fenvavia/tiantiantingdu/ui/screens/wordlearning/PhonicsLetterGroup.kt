/*
 * Groups split items under one symbol and color; all fields default to null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

data class PhonicsLetterGroup(
    val letterSymbol: String? = null,
    val letterSymbolShow: String? = null,
    val wordsSymbolColor: String? = null,
    val phonicsSplitDataList: List<PhonicsLetterItem>? = null
)
