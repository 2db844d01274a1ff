/*
 * Holds one displayed question with its options, plus mutable flags and text for showing an
 * analysis.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.practicequestions

internal class PracticeQuestionVM(
    val guid: String,
    val title: String,
    val options: List<PracticeOption>,
    var showAnalysis: Boolean = false,
    var hasAnalysis: Boolean = false,
    var currentAnalysis: String = "",
)
