/*
 * One run of letters paired with the colour text it is drawn in.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

data class WordLetterSegment(val wordsLetter: String, val wordsSymbolColor: String)
