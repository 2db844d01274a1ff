/*
 * Wraps a list of phonics splits, empty by default.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

data class PhonicsLetter(
    val phonicsSplitDataList: List<PhonicSplitItem> = emptyList()
)
