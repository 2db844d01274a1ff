/*
 * Immutable pair of a nullable ratio and name, each defaulting to null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

data class WEExamFreqInfo(
    val ratio: Int? = null,
    val name: String? = null,
)
