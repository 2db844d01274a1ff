/*
 * Groups categories under one named grade; children may be null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.textbook

data class TextbookGradeNode(
    val id: Int? = null,
    val guid: String? = null,
    val name: String? = null,
    val children: List<TextbookCategoryNode>? = null
)
