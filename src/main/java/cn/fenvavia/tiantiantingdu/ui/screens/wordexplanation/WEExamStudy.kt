/*
 * Groups three nullable integers with nullable lists of WEExamFreqInfo and WEExamSenseItem values,
 * and any omitted field stays null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

data class WEExamStudy(
    val yearRanges: Int? = null,
    val totalExamFreq: Int? = null,
    val importantScore: Int? = null,
    val examFreqInfoList: List<WEExamFreqInfo>? = null,
    val examSenseList: List<WEExamSenseItem>? = null,
)
