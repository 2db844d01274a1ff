/*
 * Nests a WEExamStudy and a WEExamBookItem list beside nullable type and name strings.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

data class WEExamTab(
    val type: String? = null,
    val name: String? = null,
    val studyBean: WEExamStudy? = null,
    val bookList: List<WEExamBookItem>? = null,
)
