/*
 * Groups books under one named category; the book list may be null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.textbook

data class TextbookCategoryNode(
    val id: Int? = null,
    val guid: String? = null,
    val name: String? = null,
    val books: List<TextbookBook>? = null
)
