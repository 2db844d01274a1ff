/*
 * Multiple-choice question data in which every field has a default, so it can be built empty.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

data class MultChoiceQuestion(
    val source: String? = null,
    val question: String? = null,
    val options: List<String> = emptyList(),
    val correctIndex: Int = 0,
    val analysis: String? = null
)
