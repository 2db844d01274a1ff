/*
 * Holds one answer choice with its explanation, correctness and mutable selection.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.practicequestions

internal data class PracticeOption(
    val text: String,
    val analysis: String,
    val isCorrect: Boolean,
    var selected: Boolean = false
)
