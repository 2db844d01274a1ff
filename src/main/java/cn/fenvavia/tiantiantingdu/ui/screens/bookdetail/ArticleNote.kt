/*
 * Immutable record for one note on a sentence, except the editable content and edit time.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

data class ArticleNote(
    val id: String,
    val bookGuid: String,
    val articleGuid: String,
    val textEn: String,
    val textZh: String,
    val articleTitle: String,
    var noteContent: String,
    val createdAt: Long,
    var updatedAt: Long
)
