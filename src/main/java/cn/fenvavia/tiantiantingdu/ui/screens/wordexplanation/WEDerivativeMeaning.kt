package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

/**
 * 派生词-词义
 */
data class WEDerivativeMeaning(
    val wordPos: String? = null,
    val wordMeaning: String? = null,
)
